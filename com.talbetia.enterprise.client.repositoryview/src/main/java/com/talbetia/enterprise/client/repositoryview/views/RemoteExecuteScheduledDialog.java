/*
 * Adds a scheduling panel below the base execution options, with a calendar, a time picker and an
 * optional repeat interval. The schedule and repeat check boxes update their flags at once and
 * show, hide or enable the controls that depend on them. The date, time and interval widgets are
 * read only once, by a dispose listener on the scheduling group. That listener fills m_cal and
 * m_interval, so getScheduledDate and getRepeatInterval hold the user's input only after the
 * dialog's widgets have been disposed.
 */
package com.talbetia.enterprise.client.repositoryview.views;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Execution dialog that additionally allows scheduling and repeating the execution.
 */
public class RemoteExecuteScheduledDialog extends RemoteExecuteDialog {

    private Button m_scheduleUI;
    private boolean m_schedule = false;
    private DateTime m_calendar;
    private DateTime m_time;
    /**
     * Created in the constructor with the current date and time, which getScheduledDate returns
     * until the dispose listener overwrites it.
     */
    private Calendar m_cal;
    private Text m_repeatValueUI;
    private boolean m_repeat = false;
    /**
     * Milliseconds between runs; stays 0 while the repeat text is empty.
     */
    private long m_interval = 0L;
    private Button m_repeatCheckUI;
    private Combo m_intervalComboUI;
    /**
     * UNITS and FACTORS are parallel arrays: the combo's selection index picks the millisecond
     * factor at the same position.
     */
    private static final String[] UNITS = new String[]{"day(s)", "hour(s)", "minute(s)"};
    /**
     * Milliseconds per day, hour and minute, e.g. 1000*60*60*24 = 86,400,000 for one day.
     */
    private static final int[] FACTORS =
        new int[]{1000 * 60 * 60 * 24, 1000 * 60 * 60, 1000 * 60};

    /**
     * @param parentShell the parent shell
     * @param workflow the selected workflow
     */
    public RemoteExecuteScheduledDialog(final Shell parentShell, final KnimeRemoteFileStore workflow) {
        super(parentShell, workflow);
        m_cal = Calendar.getInstance();
    }

    /**
     * Creates the scheduling controls.
     *
     * @param parent the parent composite
     */
    protected void createSchedulePanel(final Composite parent) {
        // A vertical RowLayout stacks the check box above the scheduling group.
        final Composite optionPanel = new Composite(parent, SWT.DROP_DOWN | SWT.BORDER);
        optionPanel.setLayout(new RowLayout(SWT.VERTICAL));

        m_scheduleUI = new Button(optionPanel, SWT.CHECK);
        m_scheduleUI.setText("Schedule execution");
        m_scheduleUI.setToolTipText("If this option is check, the workflow can be scheduled for later execution.");

        // Created before the listener so the anonymous class can capture it as a final local.
        final Group group = new Group(optionPanel, SWT.DROP_DOWN);
        m_scheduleUI.addSelectionListener(new SelectionAdapter() {
            /** {@inheritDoc} */
            @Override
            public void widgetSelected(final SelectionEvent e) {
                m_schedule = m_scheduleUI.getSelection();
                // Enabled state and visibility both follow the check box; the initial state set
                // below uses the same false default.
                group.setEnabled(m_schedule);
                group.setVisible(m_schedule);
            }
        });


        group.setEnabled(m_schedule);
        group.setVisible(m_schedule);
        group.setText("Scheduling options");
        group.setLayout(new GridLayout(2, false));
        // the widget values are read when the dialog is closed
        group.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(final DisposeEvent e) {
                // Runs whether or not scheduling is checked, so m_cal always takes the picker
                // values on close. DateTime months are zero-based, like Calendar's, so the month
                // passes through unchanged.
                m_cal.set(m_calendar.getYear(), m_calendar.getMonth(), m_calendar.getDay(), m_time.getHours(),
                    m_time.getMinutes(), m_time.getSeconds());
                // An empty field leaves the interval at its previous value, 0 by default; the
                // verify listener keeps any non-empty text to digits only.
                if (!m_repeatValueUI.getText().isEmpty()) {
                    // Example: text "3" with "hour(s)" at index 1 gives 3 * 3,600,000 = 10,800,000
                    // ms; the product is computed in long because Long.valueOf returns a long.
                    m_interval = Long.valueOf(m_repeatValueUI.getText()) * FACTORS[m_intervalComboUI.getSelectionIndex()];
                }
            }
        });

        // A month-grid calendar that supplies the date; m_time supplies the time of day.
        m_calendar = new DateTime(group, SWT.CALENDAR | SWT.BORDER);
        final Composite timePanel = new Composite(group, SWT.NONE);
        timePanel.setLayout(new GridLayout(2, false));

        final Label timeLabel = new Label(timePanel, SWT.NONE);
        timeLabel.setText("Time");

        m_time = new DateTime(timePanel, SWT.SHORT | SWT.TIME);

        final Composite repeatPanel = new Composite(group, SWT.DROP_DOWN);
        repeatPanel.setLayout(new GridLayout(3, false));

        GridData gridData = new GridData();
        gridData.horizontalSpan = 2;
        // Spans both grid columns, so the repeat row sits beneath the calendar and the time panel.
        repeatPanel.setLayoutData(gridData);

        m_repeatCheckUI = new Button(repeatPanel, SWT.CHECK);
        m_repeatCheckUI.setText("Repeat every");
        m_repeatCheckUI.setToolTipText("Repeat the scheduled execution every...");

        m_repeatValueUI = new Text(repeatPanel, SWT.BORDER);
        GridData textData = new GridData();
        textData.widthHint = 100;
        m_repeatValueUI.setLayoutData(textData);
        m_repeatValueUI.addVerifyListener(new VerifyListener() {
            @Override
            public void verifyText(final VerifyEvent e) {
                // Checks only the inserted text, whether typed or pasted; deletions pass because
                // their text is empty, and any non-digit rejects the whole insertion.
                boolean digitsOnly = true;
                for (int i = 0; i < e.text.length(); i++) {
                    if (!Character.isDigit(e.text.charAt(i))) {
                        digitsOnly = false;
                        break;
                    }
                }
                e.doit = digitsOnly;
            }
        });
        m_repeatValueUI.setToolTipText("Repeat");
        // The value field and the unit combo start disabled and are enabled only while the repeat
        // box is checked.
        m_repeatValueUI.setEnabled(m_repeat);

        m_intervalComboUI = new Combo(repeatPanel, SWT.READ_ONLY);
        m_intervalComboUI.setItems(UNITS);
        // Starts on "day(s)", so a unit is selected from the start and the dispose listener has an
        // index into FACTORS.
        m_intervalComboUI.select(0);
        m_intervalComboUI.setEnabled(m_repeat);

        m_repeatCheckUI.addSelectionListener(new SelectionAdapter() {
            /** {@inheritDoc} */
            @Override
            public void widgetSelected(final SelectionEvent e) {
                m_repeat = m_repeatCheckUI.getSelection();
                m_repeatValueUI.setEnabled(m_repeat);
                m_intervalComboUI.setEnabled(m_repeat);
            }
        });

    }

    /** {@inheritDoc} */
    @Override
    protected void createOptions(final Composite parent) {
        // The base options come first, then the schedule panel, both added to the same parent
        // composite.
        super.createOptions(parent);
        createSchedulePanel(parent);
    }

    /**
     * @return true if the workflow should be scheduled.
     */
    public boolean isScheduled() {
        // Updated live by the check box, unlike the date and the interval.
        return m_schedule;
    }

    /**
     * @return the scheduled date and time.
     */
    public Date getScheduledDate() {
        // A new Date built from m_cal, which holds the picker values only after the scheduling
        // group has been disposed.
        return new Date(m_cal.getTimeInMillis());
    }

    /**
     * @return true if repeat option is set.
     */
    public boolean isRepeated() {
        // This flag and getRepeatInterval are independent: the interval is computed whenever the
        // text field is non-empty, even with repeat unchecked.
        return m_repeat;
    }

    /**
     *
     * @return return repeat interval in milliseconds.
     */
    public long getRepeatInterval() {
        return m_interval;
    }
}
