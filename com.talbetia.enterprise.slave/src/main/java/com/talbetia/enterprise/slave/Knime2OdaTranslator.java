/*
 * Converts a KNIME BufferedDataTable into DTOs that ODA can receive over RMI. It first builds
 * column metadata with java.sql.Types codes and then fills a row-by-column value grid. Result
 * column 0 always holds the row key as VARCHAR, so table column i maps to result column i+1. Int,
 * double and string columns get fixed codes. Other columns are probed through the renderer of
 * their first non-missing cell to choose VARCHAR or BLOB. createResultSetDTO builds the metadata
 * first and converts every cell according to its column's code.
 */
package com.talbetia.enterprise.slave;

import com.talbetia.enterprise.utility.oda.PNGRenderer;
import com.talbetia.enterprise.utility.oda.ResultSetDTO;
import com.talbetia.enterprise.utility.oda.ResultSetMetaDataColumn;
import com.talbetia.enterprise.utility.oda.ResultSetMetaDataDTO;

import java.awt.Component;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;

import org.apache.commons.codec.binary.Base64;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.image.png.PNGImageValue;
import org.knime.core.data.renderer.DataValueRendererFamily;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.NodeLogger;

/**
 * Translates a {@linkplain org.knime.core.node.BufferedDataTable KNIME table} to a DTO, that can be
 * handled by ODA via RMI.
 *
 */
public class Knime2OdaTranslator {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(Knime2OdaTranslator.class);

    /** Name of the row id column. */
    public static final String ROW_ID_COL_NAME = "Row ID";

    /**
     * Keyed by exact DataType, so only these three cell types get a code without scanning the
     * table.
     */
    private static Map<DataType, Integer> type2IntMap = new HashMap<>();

    static {
        type2IntMap.put(IntCell.TYPE, java.sql.Types.INTEGER);
        type2IntMap.put(DoubleCell.TYPE, java.sql.Types.DOUBLE);
        type2IntMap.put(StringCell.TYPE, java.sql.Types.VARCHAR);
    }

    /**
     * A null table gives a fresh ResultSetMetaDataDTO with no columns set. Otherwise the array has
     * one slot more than the table has columns. Example: columns (int a, image b) give [Row ID
     * VARCHAR, a INTEGER, b probed as VARCHAR or BLOB].
     */
    public static ResultSetMetaDataDTO createResultSetMetaDataDTO(final BufferedDataTable bdt) {

        if (bdt == null) {
            return new ResultSetMetaDataDTO();
        }
        DataTableSpec tableSpec = bdt.getDataTableSpec();
        ResultSetMetaDataColumn[] cols = new ResultSetMetaDataColumn[tableSpec.getNumColumns() + 1];

        // first column is always the row id even without header
        ResultSetMetaDataColumn idCol = new ResultSetMetaDataColumn();
        idCol.setName(ROW_ID_COL_NAME);
        idCol.setType(java.sql.Types.VARCHAR);
        idCol.setTypeName(StringCell.TYPE.toString());
        cols[0] = idCol;

        for (int i = 0; i < tableSpec.getNumColumns(); i++) {
            DataColumnSpec colSpec = tableSpec.getColumnSpec(i);
            ResultSetMetaDataColumn col = new ResultSetMetaDataColumn();
            col.setName(colSpec.getName());
            col.setTypeName(colSpec.getType().toString());

            Integer type = type2IntMap.get(colSpec.getType());
            if (type == null) {
                // for other types, go through the table and look for the first cell that is not missing.
                // If its renderer component is a label it is a String, otherwise a BLOB.
                CloseableRowIterator it = bdt.iterator();
                // The scan stops at the first non-missing cell of column i. Each unmapped column
                // opens its own iterator, so it may cost one full pass over the table.
                while(type == null && it.hasNext()) {
                    DataCell c = it.next().getCell(i);
                    if (!c.isMissing()) {
                        DataValueRendererFamily renderer = colSpec.getType().getRenderer(colSpec);
                        boolean isLabel = renderer.getRendererComponent(c) instanceof JLabel;
                        type = isLabel ? java.sql.Types.VARCHAR : java.sql.Types.BLOB;
                    }
                }
                if (it != null) {
                    it.close();
                }
            }
            // A column whose cells are all missing, or one in an empty table, leaves type null and
            // falls back to VARCHAR.
            col.setType(type == null ? java.sql.Types.VARCHAR : type);
            cols[i + 1] = col;
        }
        ResultSetMetaDataDTO meta = new ResultSetMetaDataDTO();
        meta.setColumns(cols);
        return meta;
    }

    /**
     * Unlike the metadata builder, this needs a non-null table, because it reads the row count and
     * iterator directly. Images are scaled or rendered to imgWidth by imgHeight only when both
     * values are positive; otherwise they keep their natural size.
     */
    public static ResultSetDTO createResultSetDTO(final BufferedDataTable bdt, final int imgWidth,
                                                  final int imgHeight) {

        ResultSetMetaDataDTO metaData = createResultSetMetaDataDTO(bdt);

        // Sized from the table's row count; rows are filled in iteration order using the row
        // counter.
        ResultSetDTO result = new ResultSetDTO(metaData, bdt.getRowCount());
        DataTableSpec tableSpec = bdt.getDataTableSpec();

        CloseableRowIterator it = bdt.iterator();
        try {
            int row = 0;
            while (it.hasNext()) {
                DataRow currentRow = it.next();
                result.set(row, 0, currentRow.getKey().getString());
                for (int col = 0; col < currentRow.getNumCells(); col++) {
                    int metaCol = col + 1; // first is row key
                    DataCell cell = currentRow.getCell(col);
                    // No set call is made for a missing cell.
                    if (!cell.isMissing()) {
                        Object value = null;
                        // The casts hold because INTEGER is assigned only to IntCell.TYPE columns
                        // and DOUBLE only to DoubleCell.TYPE columns.
                        switch (metaData.getColumns()[metaCol].getType()) {
                        case java.sql.Types.INTEGER:
                            value = ((IntValue)cell).getIntValue();
                            break;
                        case java.sql.Types.DOUBLE:
                            value = ((DoubleValue)cell).getDoubleValue();
                            break;
                        // If rendering fails, or returns null, value stays null and null is still
                        // stored for the cell.
                        case java.sql.Types.BLOB:
                            DataColumnSpec colSpec = tableSpec.getColumnSpec(col);
                            try {
                                byte[] blob = createBlob(cell, colSpec, imgWidth, imgHeight);
                                if (blob != null) {
                                    value = Base64.encodeBase64String(blob);
                                }
                            } catch (IOException e) {
                                LOGGER.warn("Cannot creat BLOB object of cell " + cell.toString() + ".", e);
                            }

                            break;
                        // Includes columns probed as label-rendered, which are sent as their
                        // toString text.
                        default: // anything else (char, varchar) will be transformed to String
                            value = cell.toString();
                        }

                        result.set(row, metaCol, value);
                    }
                }
                row++;
            }
        } finally {
            // Closed in finally, so the iterator is released even when a cast or set throws.
            it.close();
        }
        return result;
    }

    /**
     * PNG cells use their stored bytes, scaled only when both dimensions are positive. Any other
     * cell is painted from its renderer component into a PNG. Example: imgWidth 0 returns the
     * stored PNG unchanged, or renders the component at its own size.
     */
    private static byte[] createBlob(final DataCell cell, final DataColumnSpec colSpec, final int imgWidth,
        final int imgHeight) throws IOException {
        // create BLOB according to the renderer
        DataValueRendererFamily family = colSpec.getType().getRenderer(colSpec);
        Component comp = family.getRendererComponent(cell);
        if (cell instanceof PNGImageValue) {
            byte[] png = ((PNGImageValue)cell).getImageContent().getByteArray();
            if (imgWidth > 0 && imgHeight > 0) {
                return PNGRenderer.scale(png, imgWidth, imgHeight);
            } else {
                return png;
            }
        } else {
            if (imgWidth > 0 && imgHeight > 0) {
                return PNGRenderer.renderPNG(comp, imgWidth, imgHeight);
            } else {
                return PNGRenderer.renderPNG(comp);
            }
        }
    }
}
