package com.talbetia.enterprise.client.repositoryview.views;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The filter combo of the view's tool bar: the tree shows only the items whose full name contains the text entered
 * (see {@link RemoteFileViewFilter}); a text confirmed with Enter is kept in the combo's list.
 */
public class ViewFilterItem extends ControlContribution {

    private final TreeViewer m_viewer;

    private final RemoteFileViewFilter m_filter = new RemoteFileViewFilter();

    /**
     * @param viewer the tree filtered
     */
    public ViewFilterItem(final TreeViewer viewer) {
        super("com.talbetia.enterprise.client.repositoryview.views.ViewFilterItem");
        m_viewer = viewer;
        m_viewer.addFilter(m_filter);
    }

    /** {@inheritDoc} */
    @Override
    protected Control createControl(final Composite parent) {
        final Combo combo = new Combo(parent, SWT.DROP_DOWN);
        combo.setToolTipText("Shows the items whose name contains the text");
        combo.addListener(SWT.Modify, e -> {
            m_filter.setQueryString(combo.getText());
            m_viewer.refresh();
        });
        combo.addListener(SWT.DefaultSelection, e -> {
            if (!combo.getText().isEmpty() && combo.indexOf(combo.getText()) < 0) {
                combo.add(combo.getText(), 0);
            }
        });
        return combo;
    }

    /** {@inheritDoc} */
    @Override
    protected int computeWidth(final Control control) {
        return 120;
    }
}
