package com.pelnevel.appanalyzer;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one getData query, kept in the order they were added.
 */
class CombinedResult {

    private final List<CombinedResultRow> rows = new ArrayList<>();

    void addRow(CombinedResultRow row) {
        rows.add(row);
    }

    /**
     * One JSON object per row, as CombinedResultRow.toJSONObject builds it.
     */
    JSONArray toJSONArray() {
        JSONArray jsonArray = new JSONArray();
        for (CombinedResultRow row : rows) {
            jsonArray.put(row.toJSONObject());
        }
        return jsonArray;
    }

    /**
     * Compact JSON text of toJSONArray(); "[]" when there are no rows.
     */
    String toJSONString() {
        return toJSONArray().toString();
    }
}
