/*
 * Deletes server items chosen in the tree after the user confirms. The no-argument run branches on
 * selection size. Several elements must all be in-memory workflow jobs and are sent to
 * deleteMultipleFiles as one batch request. A single element goes to deleteOneFile, which picks
 * its confirmation text by the item's type. Both delete paths run the removal in the workbench
 * progress service on a forked thread that cannot be canceled. The runnable only gathers failure
 * text in a shared StringBuilder, and an error dialog shows that text after the progress run
 * returns.
 */
package com.talbetia.enterprise.client.repositoryview.actions;

import com.talbetia.enterprise.client.api.ExecFlowID;
import com.talbetia.enterprise.client.filesystem.AKnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteGroupInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowScheduled;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.PlatformUI;

public class DeleteWorkflowAction 
	extends RepositoryViewAction {
	
	/**
	 * @param viewer
	 */
	public DeleteWorkflowAction(final TreeViewer viewer) {
		super(viewer);
	}
	
    /** {@inheritDoc} */
    @Override
    public void run(final IFileStore selectedFilestore) {
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        IStructuredSelection selection = 
            (IStructuredSelection)getViewer().getSelection();
        if (selection == null) {
            return;
        }
        // switch between single and multiple selection
        if (selection.size() != 1) {
        	ArrayList<KnimeRemoteWorkflowInMem> files = 
        		new ArrayList<KnimeRemoteWorkflowInMem>();
        	// check that we deal only with jobs
        	for (Iterator iter = selection.iterator(); iter.hasNext();) {
                Object s = iter.next();
                // A single element that is not a job aborts the whole batch before any
                // confirmation, so a mixed selection deletes nothing.
                if (!(s instanceof KnimeRemoteWorkflowInMem)) {
                	MessageDialog.openError(getParentShell(), 
							"Selection Error", 
							"Only a selection of multiple workflow jobs can be"
							+ "deleted. No server item deleted.");
                	return;
                }
                files.add((KnimeRemoteWorkflowInMem)s);
        	}
        	if (files.size() > 0) {
        		deleteMultipleFiles(files);
        	}
        	return;
        }
        
        Object s = selection.getFirstElement();
        // A lone element that is not a file store is ignored without a message.
        if (s instanceof IFileStore) {
        	deleteOneFile((IFileStore)s);
        }
    }

    /**
     * Expects a non-empty list, because the batch request is issued through fileList.get(0); the
     * caller checks the size first.
     */
    private void deleteMultipleFiles(
    		final List<KnimeRemoteWorkflowInMem> fileList) {
    	// user confirmation
    	boolean modifyConfirmed = MessageDialog.openQuestion(
    			getParentShell(), "Deletion Confirmation", 
            	"Are you sure you want to delete all of the selected " 
                + "workflow jobs?\n" 
                + "Running jobs will be canceled. The data in the flows "
            	+ "is discarded.\n\n" 
            	+ "Click \"Yes\" to delete all " + fileList.size()
            	+ " jobs.\nor click \"No\" to keep the workflows in memory.");
    	if (!modifyConfirmed) {
    		return;
    	}

    	// can be updated in the runnable.
    	final StringBuilder errMsg = new StringBuilder();
    	
    	try {
    		// The first flag forks the runnable off the UI thread and the second makes it
    		// non-cancelable, so the runnable only appends to errMsg and all dialogs open after
    		// run returns.
    		PlatformUI.getWorkbench().getProgressService().run(
    				true, false, new IRunnableWithProgress() {
						public void run(final IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
							// map of execids to files
							HashMap<ExecFlowID, KnimeRemoteWorkflowInMem> del = 
								new HashMap<ExecFlowID, KnimeRemoteWorkflowInMem>();
							// Keying by execution ID lets the returned error map be translated
							// back to job names. Two jobs with the same ID keep only the later
							// one, and only one ID is sent.
							for (KnimeRemoteWorkflowInMem fs : fileList) {
								del.put(fs.getExecID(), fs);
							}
							try {
								HashSet<ExecFlowID> ids = 
									new HashSet<ExecFlowID>(del.keySet());
								// One call on the first job carries every ID. The code treats an
								// empty result map as full success and otherwise reads each entry
								// as ID to error text.
								Map<ExecFlowID, String> err = 
									fileList.get(0).deleteMultiple( ids);
								if (err.size() > 0) {
									errMsg.append("Error while trying to delete" +
											" the following files:\n");
									for (Map.Entry<ExecFlowID, String> e : err.entrySet()) {
										IFileStore f = del.get(e.getKey());
										// An ID in the result that was not requested gets a
										// generic label. For example, with job "B" under id2, the
										// result {id2: "locked"} yields the line "B: locked".
										if (f == null) {
											errMsg.append("UNKNOWN FILE: ");
										} else {
											errMsg.append(f.getName());
											errMsg.append(": ");
										}
										errMsg.append(e.getValue());
										errMsg.append("\n");
									}
									return;
								}
							} catch (FileSystemCoreException e) {
								// A batch-level failure replaces the per-job detail with the
								// single exception message.
								errMsg.append("Error deleting selected jobs: ");
								errMsg.append(e.getMessage());
								return;
							}

						}    					
    				}
    		);
    	} catch (InvocationTargetException e) {
    		// Reached for exceptions that leave the runnable outside its own catch, so the message
    		// warns that part of the batch may already be gone.
    		String msg = "Unable to delete all selected jobs. Some may have"
				+ " been deleted though: " + e.getMessage();
    		MessageDialog.openError(getParentShell(), "Deletion Error", 
    				msg);
    		LOGGER.error(msg, e);
    	} catch (InterruptedException e) {
    		String msg = "Unable to delete all selected jobs. Some may have"
    			+ " been deleted though: " + e.getMessage();
    		MessageDialog.openError(getParentShell(), "Deletion Error", 
    				msg);
    		LOGGER.error(msg, e);
		}
		// Errors gathered inside the runnable are shown only here, after the progress run has
		// finished.
		if (errMsg.length() > 0) {
			MessageDialog.openError(getParentShell(), 
					"Deletion Error", errMsg.toString());
		}

    }
    /**
     * Chooses a prompt by type in this order: in-memory job, scheduled task, then generic remote
     * store by its fetched info. Declining any prompt, or an unsupported type, returns before
     * anything is deleted.
     */
    private void deleteOneFile(final IFileStore fs) {
        if (fs instanceof KnimeRemoteWorkflowInMem) {
        	KnimeRemoteWorkflowInMem im = (KnimeRemoteWorkflowInMem)fs;
            boolean modify = MessageDialog.openQuestion(getParentShell(), 
                                                    "Deletion Confirmation", 
                                                    "Are you sure you want to delete the loaded instance" 
                                                    + " \"" + im.getFullName() 
                                                    + "\" with all changes since last saved?\n\n" 
                                                    + "Click \"Yes\" to delete it.\n" 
                                                    + "or click \"No\" to keep "
                                                    + "the workflow in memory.");
            if (!modify) {
                return;
            }
        } else if (fs instanceof KnimeRemoteWorkflowScheduled) {
            KnimeRemoteWorkflowScheduled im = (KnimeRemoteWorkflowScheduled)fs;
            boolean modify = MessageDialog.openQuestion(getParentShell(), 
                                                    "Deletion Confirmation", 
                                                    "Are you sure you want to delete the schedule task" 
                                                    + " \"" + im.getName() 
                                                    + "\"?\n\n" 
                                                    + "Click \"Yes\" to delete it"
                                                    + "or click \"No\" to keep "
                                                    + "the scheduled task.");
            if (!modify) {
                return;
            }
        } else if (fs instanceof KnimeRemoteFileStore) {
            KnimeRemoteFileStore f = (KnimeRemoteFileStore)fs;
            // Fetched on the UI thread before confirmation; only workflow and group info lead to a
            // prompt, and every other kind is rejected.
            AKnimeRemoteFileInfo info = f.fetchInfo();
            if (info instanceof KnimeRemoteWorkflowInfo) {
                boolean modify = MessageDialog.openQuestion(getParentShell(), 
                                                    "Deletion Confirmation", 
                                                    "Are you sure you want to delete " 
                                                    + "the workflow job \"" + f.getFullName() 
                                                    + "\" on the server with all "
                                                    + "its nodes, data and log files?\n\n" 
                                                    + "Click \"Yes\" to try deleting it.\n"
                                                    + "or click \"No\" to keep the workflow job.");
                if (!modify) {
                    return;
                }
            } else if (info instanceof KnimeRemoteGroupInfo) {
                boolean modify = MessageDialog.openQuestion(getParentShell(), 
                                                    "Deletion Confirmation", 
                                                    "Are you sure you want to delete " 
                                                    + "the workflow group \"" + f.getFullName() 
                                                    + "\" on the server - " 
                                                    + " with all workflows contained in it?");
                if (!modify) {
                    return;
                }
            } else {
                MessageDialog.openError(getParentShell(), "Deletion Error", 
                                        "Only workflows and groups can be deleted.");
                return;
            }
            
        } else {
            MessageDialog.openError(getParentShell(), "Deletion Error", 
                                    "Only workflows and groups can be deleted.");
            return;
        }
        // can be updated in the runnable.
        final StringBuilder errMsg = new StringBuilder();
        
        try { 
            // Same progress-service setup as the batch path: forked thread, no cancel button, and
            // errors passed out through errMsg.
            PlatformUI.getWorkbench().getProgressService().run(
                    true, 
                    false, new IRunnableWithProgress() {
                        public void run(final IProgressMonitor monitor) 
                        throws InvocationTargetException, InterruptedException {
                            try {
								// Every exception from delete is caught here, so only its message
								// text reaches errMsg. The outer handlers see only failures that
								// happen outside this try.
								fs.delete(EFS.NONE, monitor);
                            } catch (Exception e) {
	                    		errMsg.append(e.getMessage());
                            }
                        }
                    });
        } catch (InvocationTargetException e) {
            // The store's string form identifies the item, because no name is read on this path.
            String msg = "Unable to delete \"" + fs + "\": " + e.getMessage(); 
            MessageDialog.openError(getParentShell(), "Deletion Error", msg);
            LOGGER.error(msg, e);
        } catch (InterruptedException e) {
            String msg = "Unable to delete \"" + fs + "\": " + e.getMessage(); 
            MessageDialog.openError(getParentShell(), "Deletion Error", msg);
            LOGGER.error(msg, e);
        }
    	// Failures caught inside the runnable reach the user only through this dialog.
    	if (errMsg.length() > 0) {
    		MessageDialog.openError(getParentShell(), 
    				"Deletion Error", errMsg.toString());
    	}
    }
}
