package com.talbetia.enterprise.client.api.filebean;

import java.util.Collection;
import java.util.Map;

/**
 * Interface for classes returning conflicts during upload. Determines if only the file upload itself must be aborted
 * (errors) or just the actual overwriting of something, depending on {@link #hasConflicts()} and/or
 * {@link #hasWarnings()} and the individual collection results (wrongType/cantX/overwrites).
 *
 */
public interface IFileUploadConflicts {

    /**
     * Kind of object already present at a conflicting path, as reported by getWrongTypes. Values
     * are serialized by constant name, so renaming a constant stops peers that use the old name
     * from reading it. The lower-case names are what toString and name return.
     */
    public static enum ExistingType {
        /** Directory */
        dir,
        /** Data file (non-workflow) */
        file,
        /** Workflow */
        workflow,
        /** Metanode */
        metanode,
        /** Workflow group */
        workflowgroup
    }

    /**
     * Conflicts of type and abort upload when conflict occurred. Attributable to the actual file upload, determines
     * some sort of error.
     *
     * @return A set of conflicting paths, with the type of object existing there.
     */
    Map<String, ExistingType> getWrongTypes();

    /**
     * Conflicts of overwrite and no overwrite allowed. Attributable to the actual file upload, determines some sort of
     * error.
     *
     * @return the set of paths that existed but it is not possible to overwrite.
     */
    Collection<String> getCantOverwrite();

    /**
     * Conflicts of paths that can't be written to. Attributable to the actual file upload, determines some sort of
     * error.
     *
     * @return The set of paths where it is not possible to overwrite
     */
    Collection<String> getCantWriteTo();

    /**
     * Conflicts of overwrite and overwrite allowed. Attributable to the actual overwrite operations. User still can
     * disallow these overwrites.
     *
     * @return the set of paths that existed and can be overwritten.
     */
    Collection<String> getOverwrites();

    /**
     * Determines if the result contains conflicts which must abort the upload (for example if uploading a file to a
     * path occupied by a dir/workflow/metanode).
     *
     * @return true if {@link #getWrongTypes()}, {@link #getCantOverwrite()} and/or {@link #getCantWriteTo()} return
     *         non-empty structures
     */
    boolean hasConflicts();

    /**
     * Determines if the result contains conflicts which must abort the overwriting, or may be allowed (for example
     * upload of a file while there exists a file on that path).
     *
     * @return true if {@link #getOverwrites()} returns a non empty structure.
     */
    boolean hasWarnings();

}
