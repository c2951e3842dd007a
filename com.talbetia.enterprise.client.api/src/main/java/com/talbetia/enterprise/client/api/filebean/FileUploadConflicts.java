package com.talbetia.enterprise.client.api.filebean;

import com.talbetia.enterprise.client.api.AbstractResponse;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Contains information about conflicts raised while trying to upload files if there were some. Provides
 * getters/setters and some convenient methods around the collection of paths holding specific conflicts.
 *
 */
public class FileUploadConflicts extends AbstractResponse implements IFileUploadConflicts {

	/**
	 * Must match the value on the other side, or deserialization of this response fails.
	 */
	private static final long serialVersionUID = 17L;

	/** Files/folders that exist with a different type (folder/file) than the one of the path to upload. */
	private Map<String, ExistingType> m_wrongTypes;

	/** File/folder that can't be overwritten by the file to upload at the same path. */
	private Set<String> m_cantOverwrite;

	/** Folders at that path that can't be written to. */
	private Set<String> m_cantWriteTo;

	/** Files that already exist with the given file name. */
	private Set<String> m_overwrites;

	/**
	 * Creates an new empty conflicts instance that can be filled with the {@code addTo...} methods or read with
	 * {@link #readExternal(ObjectInput)}.
	 */
	public FileUploadConflicts() { }

	/** Creates an empty conflicts instance for the given request version. */
	public FileUploadConflicts(final int requestVer) {
		super(requestVer);
	}

	/** Adds a path that exists with a different type (file/folder) than the one to upload. */
	public void addToWrongType(final String conflictingPath, final ExistingType existsAs) {
		// Empty paths are rejected along with null, so every stored path is a non-empty string.
		// The other add methods apply the same check.
		if (conflictingPath == null || conflictingPath.isEmpty()) {
			throw new IllegalArgumentException("Conflicting path can't be null nor empty.");
		}

		// Lazy init
		if (m_wrongTypes == null) {
			// A sorted map, so paths come out in natural string order from the getter and on the
			// wire. Adding the same path again replaces its earlier type.
			m_wrongTypes = new TreeMap<>();
		}

		m_wrongTypes.put(conflictingPath, existsAs);
	}

	/** Add a file/folder that can't be overwritten by a file at its exact path. */
	public void addToCantOverwrite(final String conflictingPath) {
		if (conflictingPath == null || conflictingPath.isEmpty()) {
			throw new IllegalArgumentException("Conflicting path can't be null nor empty.");
		}

		// Lazy init
		if (m_cantOverwrite == null) {
			// A TreeSet ignores duplicate paths and keeps them sorted. readExternal rebuilds the
			// same kind of set.
			m_cantOverwrite = new TreeSet<>();
		}

		m_cantOverwrite.add(conflictingPath);
	}

	/** Add a folder that can't be written to. */
	public void addToCantWriteTo(final String conflictingPath) {
		if (conflictingPath == null || conflictingPath.isEmpty()) {
			throw new IllegalArgumentException("Conflicting path can't be null nor empty.");
		}

		// Lazy init
		if (m_cantWriteTo == null) {
			m_cantWriteTo = new TreeSet<>();
		}

		m_cantWriteTo.add(conflictingPath);
	}

	/** Add a file that will overwrite an existing one. */
	public void addToOverwrites(final String overwritingPath) {
		if (overwritingPath == null || overwritingPath.isEmpty()) {
			throw new IllegalArgumentException("Conflicting path can't be null nor empty.");
		}

		// Lazy init
		if (m_overwrites == null) {
			m_overwrites = new TreeSet<>();
		}

		m_overwrites.add(overwritingPath);
	}

	@Override
	public Map<String, ExistingType> getWrongTypes() {
		// Callers get a read-only view. A field that was never filled yields an empty collection,
		// so the getters never return null.
		if (m_wrongTypes != null) {
			return Collections.unmodifiableMap(m_wrongTypes);
		}

		return Collections.emptyMap();
	}

	@Override
	public Collection<String> getCantOverwrite() {
		if (m_cantOverwrite != null) {
			return Collections.unmodifiableSet(m_cantOverwrite);
		}
		return Collections.emptySet();
	}

	@Override
	public Collection<String> getCantWriteTo() {
		if (m_cantWriteTo != null) {
			return Collections.unmodifiableSet(m_cantWriteTo);
		}
		return Collections.emptySet();
	}

	@Override
	public Collection<String> getOverwrites() {
		if (m_overwrites != null) {
			return Collections.unmodifiableSet(m_overwrites);
		}
		return Collections.emptySet();
	}

	/**
	 * Overwrites do not count as conflicts; only hasWarnings reports them. A collection that was
	 * created but left empty counts as no conflict.
	 */
	@Override
	public boolean hasConflicts() {
		// If one conflict is non empty, conflicts exist
		if (m_wrongTypes != null && !m_wrongTypes.isEmpty()) {
			return true;
		}
		if (m_cantOverwrite != null && !m_cantOverwrite.isEmpty()) {
			return true;
		}
		if (m_cantWriteTo != null && !m_cantWriteTo.isEmpty()) {
			return true;
		}

		return false;
	}

	@Override
	public boolean hasWarnings() {
		if (m_overwrites != null && !m_overwrites.isEmpty()) {
			return true;
		}

		return false;
	}

	/* ---------------------------------------------- Serialization ---------------------------------------------- */

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// The four collections are only on the stream from protocol version 20131017 on. With
		// older streams all of them stay null.
		if (getServerProtocolVersion() >= 20131017) {
			// The read order must match writeExternal: cant-overwrite, cant-write-to, overwrites,
			// wrong types. A count of zero or less leaves the field null.
			int cantOverrides = in.readInt();
			if (cantOverrides > 0) {
				m_cantOverwrite = new TreeSet<>();
				for (int i = 0; i < cantOverrides; i++) {
					m_cantOverwrite.add(in.readUTF());
				}
			}
			int cantWriteTo = in.readInt();
			if (cantWriteTo > 0) {
				m_cantWriteTo = new TreeSet<>();
				for (int i = 0; i < cantWriteTo; i++) {
					m_cantWriteTo.add(in.readUTF());
				}
			}
			int overrides = in.readInt();
			if (overrides > 0) {
				m_overwrites = new TreeSet<>();
				for (int i = 0; i < overrides; i++) {
					m_overwrites.add(in.readUTF());
				}
			}
			int wrongTypes = in.readInt();
			if (wrongTypes > 0) {
				m_wrongTypes = new TreeMap<>();
				for (int i = 0; i < wrongTypes; i++) {
					// Each wrong-type entry is a UTF path followed by a serialized ExistingType
					// object.
					m_wrongTypes.put(in.readUTF(), (ExistingType) in.readObject());
				}
			}
		}
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// This is gated on the client's request version. A client older than 20131017 receives
		// only the base response fields.
		if (getClientRequestVersion() >= 20131017) {
			// A null collection is written as count 0, and the reader turns 0 back into null.
			// After transfer, an empty collection and an absent one look the same.
			if (m_cantOverwrite != null) {
				out.writeInt(m_cantOverwrite.size());
				for (String s : m_cantOverwrite) {
					// writeUTF throws UTFDataFormatException for a path whose modified UTF-8
					// encoding exceeds 65535 bytes.
					out.writeUTF(s);
				}
			} else { // 0-length
				out.writeInt(0);
			}

			if (m_cantWriteTo != null) {
				out.writeInt(m_cantWriteTo.size());
				for (String s : m_cantWriteTo) {
					out.writeUTF(s);
				}
			} else { // 0-length
				out.writeInt(0);
			}

			if (m_overwrites != null) {
				out.writeInt(m_overwrites.size());
				for (String s : m_overwrites) {
					out.writeUTF(s);
				}
			} else { // 0-length
				out.writeInt(0);
			}

			if (m_wrongTypes != null) {
				out.writeInt(m_wrongTypes.size());
				for (Map.Entry<String, ExistingType> e : m_wrongTypes.entrySet()) {
					out.writeUTF(e.getKey());
					out.writeObject(e.getValue());
				}
			} else { // 0-length
				out.writeInt(0);
			}
		}
	}
}
