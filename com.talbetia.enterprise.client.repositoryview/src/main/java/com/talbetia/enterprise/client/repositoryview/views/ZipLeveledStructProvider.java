package com.talbetia.enterprise.client.repositoryview.views;

import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.ui.internal.wizards.datatransfer.ZipLeveledStructureProvider;

/**
 * The structure of a zip archive for the workspace's import operation, with leading path segments stripped
 * (the workbench's zip structure provider).
 */
public class ZipLeveledStructProvider extends ZipLeveledStructureProvider {

    /**
     * @param zipFile the archive, closed by {@link #closeArchive()}
     */
    public ZipLeveledStructProvider(final ZipFile zipFile) {
        super(zipFile);
    }

    /** @return the entries below an entry {@inheritDoc} */
    @SuppressWarnings("unchecked")
    @Override
    public List<ZipEntry> getChildren(final Object element) {
        return (List<ZipEntry>)super.getChildren(element);
    }
}
