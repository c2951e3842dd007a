package com.talbetia.enterprise.client.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.client.api.jobactions.Action;
import com.talbetia.enterprise.client.api.jobactions.SaveReportAction;
import com.talbetia.enterprise.client.api.jobactions.SendMailAction;
import com.talbetia.enterprise.client.api.scheduled.JobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByDayJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByHourJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByMinuteJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatingJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.ScheduleFilter;
import com.talbetia.enterprise.utility.ServerUtils;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.StringUtils;
import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.util.crypto.Encrypter;
import org.knime.core.util.report.ReportingConstants;

/**
 * This class contains the specification for a workflow execution. Namely it defines which flow variables should be set
 * in a workflow execution.
 * 
 */
public class ExecutionInfo implements Externalizable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(ExecutionInfo.class.getName());

	/**
	 * Built once per class load, keyed by the com.talbetia.server.secret-key system property;
	 * instances that encrypt or decrypt configurations must share this same key.
	 */
	private static Encrypter ENCRYPTER;

	static {
		try {
			ENCRYPTER = new Encrypter(System.getProperty("com.talbetia.server.secret-key", "<secret-key>"));
		} catch (GeneralSecurityException e) {
			// Failing here aborts class initialization, so no instance can be created without a
			// working encrypter.
			throw new RuntimeException("Could not initialize encrypter: " + e.getMessage(), e);
		}
	}

	private String m_workflowPath;

	private List<WorkflowVariable> m_flowVar;

	private Map<String, WorkflowCredentials> m_flowCredentials;

	private boolean m_reset;

	private boolean m_discardAfterSuccessfulExec;

	private boolean m_discardAfterFailedExec;

	private String m_targetName;

	private JobSchedule m_schedule;

	private NotificationSettings m_notificationSettings;

	private Collection<Action> m_actions;

	private JsonObject m_configuration;

	private String m_encryptedConfiguration;

	private Map<String, ExternalNodeData> m_inputParameters;

	private int m_executionRetries;

	/** For serialization only. */
	public ExecutionInfo() {
		m_configuration = Json.createObjectBuilder().build();
		m_encryptedConfiguration = encryptConfiguration(m_configuration);
	}

	@JsonIgnore
	public ExecutionInfo(final String workflowPath, final List<WorkflowVariable> flowVar,
			final Map<String, WorkflowCredentials> credentials, final boolean reset,
			final boolean discardAfterSuccessfulExec, final boolean discardAfterFailedExec, final String targetName,
			final JobSchedule schedule, final Map<String, ExternalNodeData> inputParameters) {
		// Passes the two discard flags as non-null Booleans, so the legacy discard argument
		// (false) is never used.
		this(workflowPath, flowVar, credentials, reset, false, Boolean.valueOf(discardAfterSuccessfulExec),
				Boolean.valueOf(discardAfterFailedExec), targetName, schedule, inputParameters, null, null, 0);
	}

	/**
	 * Deprecated, use
	 * {@link #ExecutionInfo(String, List, Map, boolean, boolean, boolean, String, JobSchedule, Map)} instead.
	 */
	@Deprecated
	@JsonIgnore
	public ExecutionInfo(final String workflowPath, final List<WorkflowVariable> flowVar,
			final Map<String, WorkflowCredentials> credentials, final boolean reset, final boolean discard,
			final String targetName, final JobSchedule schedule, final Map<String, ExternalNodeData> inputParameters) {
		// The single legacy flag is applied to both the success and the failure discard setting.
		this(workflowPath, flowVar, credentials, reset, false, Boolean.valueOf(discard), Boolean.valueOf(discard),
				targetName, schedule, inputParameters, null, null, 0);
	}

	/**
	 * Constructs an instance.
	 * 
	 * @param workflowPath Path of the workflow to execute, must not be <code>null</code>
	 * @param flowVar List of flow variables for the execution, must not be <code>null</code>
	 * @param credentials A map of credentials, which replace credentials in the workflow, must not be <code>null</code>
	 * @param reset Reset before execution?
	 * @param discard Discard the job after execution?
	 * @param discardAfterSuccessfulExec Discard the job after successful execution?
	 * @param discardAfterFailedExec Discard the job after failed execution?
	 * @param targetName Name of the target
	 * @param schedule The {@link JobSchedule}
	 * @param inputParameters A map of input parameters, which replace input parameters in the workflow, not
	 * <code>null</code>
	 * @param configuration Configuration over ReST API
	 * @param encryptedConfiguration Encrypted configuration over executor-server API
	 * @param executionRetries Maximum number of retries to execute the workflow after it failed.
	 * 
	 */
	@JsonCreator
	protected ExecutionInfo(@JsonProperty("workflowPath") final String workflowPath,
			@JsonProperty("flowVars") final List<WorkflowVariable> flowVar,
			@JsonProperty("credentials") final Map<String, WorkflowCredentials> credentials,
			@JsonProperty("reset") final boolean reset, @JsonProperty("discard") final boolean discard,
			@JsonProperty("discardAfterSuccessfulExec") final Boolean discardAfterSuccessfulExec,
			@JsonProperty("discardAfterFailedExec") final Boolean discardAfterFailedExec,
			@JsonProperty("targetName") final String targetName,
			@JsonProperty("schedule") final JobSchedule schedule,
			@JsonProperty("inputParameters") final Map<String, ExternalNodeData> inputParameters,
			@JsonProperty("workflowConfiguration") final JsonValue configuration,
			@JsonProperty("encryptedWorkflowConfiguration") final String encryptedConfiguration,
			@JsonProperty("executionRetries") final int executionRetries) {
		super();

		// check and copy workflow path
		if (workflowPath == null) {
			throw new IllegalArgumentException("Workflow path must not be null");
		}
		m_workflowPath = workflowPath;
		// copy flow var
		if (flowVar == null) {
			m_flowVar = new LinkedList<WorkflowVariable>();
		} else {
			m_flowVar = new LinkedList<WorkflowVariable>(flowVar);
		}
		// copy credentials
		if (credentials == null) {
			m_flowCredentials = new HashMap<String, WorkflowCredentials>();
		} else {
			m_flowCredentials = new HashMap<String, WorkflowCredentials>(credentials);
		}
		m_reset = reset;
		// A null Boolean means the JSON had no split flags; the legacy "discard" value then
		// applies to both.
		m_discardAfterFailedExec = discardAfterFailedExec == null ? discard : discardAfterFailedExec.booleanValue();
		m_discardAfterSuccessfulExec =
				discardAfterSuccessfulExec == null ? discard : discardAfterSuccessfulExec.booleanValue();

		if (schedule == null) {
			throw new IllegalArgumentException("Schedule must not be null");
		} else {
			m_schedule = schedule;
		}
		if (targetName != null) {
			m_targetName = targetName;
		} else {
			m_targetName = "";
		}

		// Always starts empty here; Jackson or the copy constructor set the real settings
		// afterwards.
		m_notificationSettings = new NotificationSettings();

		if (inputParameters == null) {
			m_inputParameters = Collections.emptyMap();
		} else {
			m_inputParameters = Collections.unmodifiableMap(new HashMap<String, ExternalNodeData>(inputParameters));
		}

		// A non-empty ciphertext takes precedence over the plain configuration and is kept as
		// given, even when it cannot be decrypted.
		if (!StringUtils.isEmpty(encryptedConfiguration)) {
			m_encryptedConfiguration = encryptedConfiguration;
			try {
				String conf = ENCRYPTER.decrypt(encryptedConfiguration);
				try (JsonReader reader = Json.createReader(new StringReader(conf))) {
					m_configuration = reader.readObject();
				}
			} catch (IOException | GeneralSecurityException e) {
				LOGGER.log(Level.SEVERE, e, () -> "Could not decrypt workflow configuration of schedule '"
						+ m_targetName + "' of workflow '" + m_workflowPath + "'. This may be caused by an invalid "
						+ "encryption key in the knime-server.xml: " + e.getMessage());
				// On a decryption failure the job keeps running with an empty configuration
				// instead of failing construction.
				m_configuration = Json.createObjectBuilder().build();
			}
		} else {
			// The value must be a JSON object or null; any other JSON type fails the cast with a
			// ClassCastException.
			m_configuration = configuration != null && configuration != JsonValue.NULL ? (JsonObject) configuration : Json.createObjectBuilder().build();
			m_encryptedConfiguration = encryptConfiguration(m_configuration);
		}
		m_executionRetries = executionRetries;
	}

	/**
	 * Constructs an instance.
	 * 
	 * @param workflowPath Path of the workflow to execute, must not be <code>null</code>
	 * @param flowVar List of flow variables for the execution, must not be null
	 * @param credentials A map of credentials, which replace credentials in the workflow, must not be <code>null</code>
	 * @param schedule The {@link JobSchedule}
	 * @param inputParameters A map of input parameters, which replace input parameters in the workflow, not
	 *            <code>null</code>
	 */
	public ExecutionInfo(final String workflowPath, final List<WorkflowVariable> flowVar,
			final Map<String, WorkflowCredentials> credentials, final JobSchedule schedule,
			final Map<String, ExternalNodeData> inputParameters) {
		// No reset and no discard after either outcome.
		this(workflowPath, flowVar, credentials, false, false, false, null, schedule, inputParameters);
	}
	
	/**
	 * Copy constructor
	 * 
	 * @param info to other {@link ExecutionInfo} to copy in the new instance. Must not be <code>null</code>.
	 */
	public ExecutionInfo(final ExecutionInfo info) {
		// Delegating resets the notification settings and configuration, so they are copied again
		// below.
		this(info.getWorkflowPath(), info.getFlowVar(), info.getCredentials(), info.isReset(),
				info.isDiscardAfterSuccessfulExec(), info.isDiscardAfterFailedExec(), info.getTargetName(),
				info.getSchedule(), info.getInputParameters());
		m_notificationSettings = info.getNotificationSettings().clone();
		// The actions collection and the configuration object are shared with the source, not
		// copied.
		m_actions = info.m_actions;
		m_configuration = info.m_configuration;
		m_encryptedConfiguration = info.m_encryptedConfiguration;
		m_executionRetries = info.m_executionRetries;
		// When actions exist they override the cloned settings; with null actions the clone stays.
		changeNotificationSettings(info.m_actions);
	}

	/**
	 * Replaces the notification settings by a set containing all settings that exist in the actions (e.g. recipients
	 * etc.)
	 * 
	 * @param actions, may be <code>null</code>
	 */
	private void changeNotificationSettings(final Collection<Action> actions) {
		// Null actions leave the current settings untouched.
		if (actions == null) {return;}
		m_notificationSettings = new NotificationSettings();
		// Recipients are deduplicated by address; the resulting email array has no defined order.
		Set<String> recipients = new HashSet<String>();
		// EnumSet orders the formats by their enum declaration order.
		Set<ReportingConstants.RptOutputFormat> formats = EnumSet.noneOf(ReportingConstants.RptOutputFormat.class);
		for (Action a : actions) {
		    if (a instanceof SendMailAction) {
		    	//adding all the recipients
		    	recipients.addAll(((SendMailAction)a).getRecipients().stream().map(InternetAddress::getAddress)
				        .collect(Collectors.toList()));
		    	
		    	//adding all the report formats
		    	formats.addAll(((SendMailAction)a).getReportFormats());
		    }
		}
		
		m_notificationSettings.setEmails(recipients.toArray(i -> new String[i]));
		m_notificationSettings.setReportFormats(formats.toArray(i -> new ReportingConstants.RptOutputFormat[i]));
	}

	/**
	 * Changes the workflow path, can be useful if workflow is moved in repository
	 * 
	 * @param newFlowPath new path
	 * @throws IllegalArgumentException if newFlowPath is null or empty
	 */
	public void setWorkflowPath(final String newFlowPath) {
		if ((newFlowPath == null) || newFlowPath.isEmpty()) {
			throw new IllegalArgumentException("Flow path can't be null or empty");
		}
		m_workflowPath = newFlowPath;
	}

	/**
	 * Returns a path in repository of the workflow to be executed.
	 * 
	 * @return the flowPath
	 */
	@JsonProperty("workflowPath")
	public String getWorkflowPath() {
		return m_workflowPath;
	}

	/**
	 * Returns the list of flow variables
	 * 
	 * @return new list with same elements as in field
	 */
	@JsonProperty("flowVars")
	public List<WorkflowVariable> getFlowVar() {
		return new LinkedList<WorkflowVariable>(m_flowVar);
	}

	/**
	 * Returns the map with workflow credentials, keyed by credential name.
	 * 
	 * @return new map with the content of the field
	 */
	@JsonProperty("credentials")
	public Map<String, WorkflowCredentials> getCredentials() {
		return new HashMap<String, WorkflowCredentials>(m_flowCredentials);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Workflow '" + m_workflowPath + "'");

		List<WorkflowVariable> vars = m_flowVar;
		if (!vars.isEmpty()) {
			sb.append("; Flow variables: ");
			for (WorkflowVariable var : vars) {
				sb.append(var).append(", ");
			}
		}

		Map<String, WorkflowCredentials> creds = m_flowCredentials;
		if (!creds.isEmpty()) {
			sb.append("; Flow credentials: ");
			for (WorkflowCredentials cred : creds.values()) {
				sb.append("id=").append(cred.getName()).append(" login=").append(cred.getUsername()).append(", ");
			}
		}

		Map<String, ExternalNodeData> inputParams = m_inputParameters;
		if (!inputParams.isEmpty()) {
			sb.append("; Input parameters: ");
			for (ExternalNodeData param : inputParams.values()) {
				sb.append(param.toString());
			}
		}

		if (m_reset) {
			sb.append("; resetting");
		}
		if (m_discardAfterSuccessfulExec) {
			sb.append("; discarding after successful execution");
		}
		if (m_discardAfterFailedExec) {
			sb.append("; discarding after failed execution");
		}
		if (m_targetName != null) {
			sb.append("; target name = " + m_targetName);
		}
		sb.append("; ").append(m_schedule);
		return sb.toString();
	}

	/**
	 * @return the reset flag
	 */
	@JsonProperty("reset")
	public boolean isReset() {
		return m_reset;
	}

	/**
	 * @return <code>true</code> if the job should be discarded after the execution
	 * 
	 * @deprecated use {@link #isDiscardAfterSuccessfulExec()} and {@link #isDiscardAfterFailedExec()} instead
	 */
	@SuppressWarnings("deprecation")
	@JsonIgnore
	@Deprecated
	public boolean isDiscard() {
		return m_discardAfterFailedExec || m_discardAfterSuccessfulExec;
	}

	/**
	 * @return <code>true</code> if the job should be discarded after successful execution
	 */
	@JsonProperty("discardAfterSuccessfulExec")
	public boolean isDiscardAfterSuccessfulExec() {
		return m_discardAfterSuccessfulExec;
	}

	/**
	 * @return <code>true</code> if the job should be discarded after failed execution
	 */
	@JsonProperty("discardAfterFailedExec")
	public boolean isDiscardAfterFailedExec() {
		return m_discardAfterFailedExec;
	}

	/**
	 * @return Name to use as target for the workflow
	 */
	@JsonProperty("targetName")
	public String getTargetName() {
		return m_targetName;
	}

	/**
	 * 
	 * @return the schedule
	 */
	@JsonProperty("schedule")
	public JobSchedule getSchedule() {
		return m_schedule;
	}

	/** {@inheritDoc} */
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// The field order below must match readExternal exactly; the version tells readers which
		// optional fields follow.
		out.writeInt(20190307); // version
		out.writeUTF(m_workflowPath);
		out.writeObject(m_flowVar);
		out.writeObject(m_flowCredentials);
		out.writeBoolean(m_reset);
		// The stream keeps only one discard flag (true if either is set); readExternal restores it
		// into both flags.
		out.writeBoolean(m_discardAfterFailedExec || m_discardAfterSuccessfulExec);
		ServerUtils.writeStringCheckNull(out, m_targetName);
		// Start time and interval are written for readers older than the full schedule object
		// written further down.
		out.writeObject(Date.from(m_schedule.getStart().toInstant()));
		// Only a repeating schedule without a filter fits the plain-interval form; any other
		// schedule writes 0, meaning "no repeat".
		if (m_schedule instanceof RepeatingJobSchedule
				&& ((RepeatingJobSchedule) m_schedule).getFilter().equals(ScheduleFilter.includeAll())) {
			out.writeLong(((RepeatingJobSchedule) m_schedule).getDelayInMillis());
		} else {
			out.writeLong(0);
		}
		out.writeObject(m_notificationSettings);
		ServerUtils.writeObjectCheckNull(out, m_schedule);
		out.writeObject(m_inputParameters);
		if (m_actions != null) {
			// only mail and report actions are serialized, the count must match what is written
			List<Action> written = m_actions.stream()
					.filter(a -> a instanceof SendMailAction || a instanceof SaveReportAction)
					.collect(Collectors.toList());
			out.writeInt(written.size());
			for (Action a : written) {
				out.writeObject(a);
			}
		} else {
			// -1 distinguishes "no actions" (null) from an empty collection.
			out.writeInt(-1);
		}
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		// Versions below this one are rejected; newer ones are accepted and only read the fields
		// their version adds.
		if (version < 20120327) {
			throw new IOException("Unknown version: " + version);
		}
		m_workflowPath = in.readUTF();
		// The casts hold for streams written by this class, since the constructor and this method
		// only ever store a LinkedList and a HashMap.
		m_flowVar = (LinkedList<WorkflowVariable>) in.readObject();
		m_flowCredentials = (HashMap<String, WorkflowCredentials>) in.readObject();
		m_reset = in.readBoolean();
		boolean discard = in.readBoolean();
		// Both discard flags get the single written value.
		m_discardAfterFailedExec = discard;
		m_discardAfterSuccessfulExec = discard;
		m_targetName = ServerUtils.readStringCheckNull(in);
		Date nextDate = (Date) in.readObject();
		long interval = in.readLong();
		if (version >= 20120628) {
			// Older streams leave the notification settings null.
			m_notificationSettings = (NotificationSettings) in.readObject();
		}
		
		// The start instant is placed in the JVM's default time zone.
		ZonedDateTime start = ZonedDateTime.ofInstant(nextDate.toInstant(), ZoneId.systemDefault());
		if (version >= 20151104) {
			m_schedule = (JobSchedule) ServerUtils.readObjectCheckNull(in);
		} else {
			// Rebuilds a schedule from the plain interval in milliseconds, using strict
			// comparisons: 172,800,000 ms gives every 2 days, exactly 86,400,000 ms gives every 24
			// hours, and exactly 3,600,000 ms gives every 60 minutes. Intervals below a minute
			// give 0 minutes.
			if (interval > 1000l * 60 * 60 * 24) {
				m_schedule = new RepeatByDayJobSchedule(start, null, ScheduleFilter.includeAll(), false,
						(int) (interval / (1000l * 60 * 60 * 24)));
			} else if (interval > 1000l * 60 * 60) {
				m_schedule = new RepeatByHourJobSchedule(start, null, ScheduleFilter.includeAll(), false,
						interval / (1000l * 60 * 60));
			} else if (interval > 0) {
				m_schedule = new RepeatByMinuteJobSchedule(start, null, ScheduleFilter.includeAll(), false,
						interval / (1000l * 60));
			} else {
				m_schedule = new JobSchedule(start);
			}
		}

		if (version >= 20170926) {
			m_inputParameters = (Map<String, ExternalNodeData>) in.readObject();
		} else {
			m_inputParameters = Collections.emptyMap();
		}
//------- Version 20190307---------
		if (version >= 20190307) {
			int size = in.readInt();
			// Size -1 restores null actions; 0 gives an empty list. Configuration and retries are
			// not in the stream, so they keep the no-arg constructor's empty configuration and 0.
			m_actions = size == -1 ? null : new ArrayList<>(size);

			for (int i = 0; i < size; i++) {
				m_actions.add((Action) in.readObject());
			}
		}
	}

	/**
	 * @return the notification settings, or <code>null</code>
	 */
	@JsonProperty("notifications")
	public NotificationSettings getNotificationSettings() {
		return m_notificationSettings;
	}
	
	/**
	 * @param notificationSettings the notification settings to set
	 */
	@JsonProperty("notifications")
	public void setNotificationSettings(final NotificationSettings notificationSettings) {
		// Once actions are set they are the source of the notification settings, so this setter
		// then has no effect.
		if (m_actions == null) {
			if (notificationSettings != null) {
				m_notificationSettings = notificationSettings;
			} else {
				m_notificationSettings = new NotificationSettings();
			}
		}
	}

	/**
	 * @param actions to set to this job
	 */
	public void setActions(final Collection<Action> actions) {
		// Null clears the actions but keeps the current notification settings.
		this.m_actions = actions;
		changeNotificationSettings(actions);
	}
	
	/**
	 * @return the actions.
	 */
	public Optional<Collection<Action>> getActions () {
		return Optional.ofNullable(m_actions);
	}

	/**
	 * @param configuration the configuration to set
	 */
	public void setConfiguration(final JsonObject configuration) {
		// Null becomes an empty object; the ciphertext is recomputed so both fields stay in step.
		m_configuration = configuration == null ? Json.createObjectBuilder().build() : configuration;
		m_encryptedConfiguration = encryptConfiguration(m_configuration);
	}

	/**
	 * @return the configuration
	 */
	@JsonIgnore
	public JsonObject getConfiguration() {
		return m_configuration;
	}

	/**
	 * @return the encrypted configuration for internal sever-executor communication
	 */
	@JsonProperty("encryptedWorkflowConfiguration")
	private String getEncryptedConfiguration() {
		return m_encryptedConfiguration;
	}

	/**
	 * @return a map with the external node data to set in the workflow.
	 */
	@JsonProperty("inputParameters")
	public Map<String, ExternalNodeData> getInputParameters() {
		return Collections.unmodifiableMap(m_inputParameters);
	}

	@JsonIgnore
	private String encryptConfiguration(final JsonObject configuration) {
		// Returns null when encryption fails, so m_encryptedConfiguration may be null.
		try {
			return ENCRYPTER.encrypt(configuration.toString());
		} catch (GeneralSecurityException e) {
			LOGGER.log(Level.SEVERE, e, () -> "Error while encrypting workflow configuration of schedule '"
					+ m_targetName + "' of workflow '" + m_workflowPath + "': " + e.getMessage());
			return null;
		}
	}

	/**
     * @return the executionRetries
     */
    @JsonProperty("executionRetries")
    public int getExecutionRetries() {
        return m_executionRetries;
    }

    /**
     * @param retries the executionRetries to set
     */
    public void setExecutionRetries(final int retries) {
        this.m_executionRetries = retries;
    }

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(m_discardAfterFailedExec, m_discardAfterSuccessfulExec, m_flowCredentials,
				new HashSet<WorkflowVariable>(m_flowVar), m_schedule, m_notificationSettings, m_reset, m_targetName,
				caseInsensitiveHash(m_workflowPath), m_inputParameters, m_actions, m_configuration,
				m_executionRetries);
	}

	private static int caseInsensitiveHash(final String s) {
		// Per code point, as equalsIgnoreCase compares supplementary characters whole.
		return s.codePoints().map(c -> Character.toLowerCase(Character.toUpperCase(c))).reduce(0,
				(h, c) -> 31 * h + c);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ExecutionInfo other = (ExecutionInfo)obj;
		// If the lists differ, they are compared as sets, ignoring order and duplicates: [a, a, b]
		// equals [b, a].
		if (!Objects.equals(m_flowVar, other.m_flowVar)) {
			Set<WorkflowVariable> s1 = new HashSet<WorkflowVariable>(m_flowVar);
			Set<WorkflowVariable> s2 = new HashSet<WorkflowVariable>(other.m_flowVar);
			if (!s1.equals(s2)) {
				return false;
			}
		}

		// The workflow path is compared case-insensitively, and the plain configuration is
		// compared instead of its ciphertext.
		if ((m_discardAfterFailedExec != other.m_discardAfterFailedExec)
				|| (m_discardAfterSuccessfulExec != other.m_discardAfterSuccessfulExec)
				|| !Objects.equals(m_flowCredentials, other.m_flowCredentials)
				|| !Objects.equals(m_schedule, other.m_schedule)
				|| !Objects.equals(m_notificationSettings, other.m_notificationSettings) || (m_reset != other.m_reset)
				|| !Objects.equals(m_targetName, other.m_targetName)
				|| !Objects.equals(m_inputParameters, other.m_inputParameters)
				|| !Objects.equals(m_actions, other.m_actions)
				|| !Objects.equals(m_configuration, other.m_configuration) 
				|| !m_workflowPath.equalsIgnoreCase(other.m_workflowPath)
				|| m_executionRetries != other.m_executionRetries) {
			return false;
		}

		return true;
	}
}
