/*
 * Turns in-stock item rows from the local database into fixed-width text lines that a widget's
 * collection view shows one per row. retrieveItems reads each column's visibility from default
 * shared preferences, writes it into InStockReportAppWidget.widgetColumns and runs the query;
 * loadData then rebuilds report from those rows using the same flags for header and cells.
 * onCreate and onDataSetChanged rebuild report, while getCount, getViewAt and getItemId only read
 * it.
 */
package com.galvovio.navmobile.widgets

import android.content.Context
import android.database.sqlite.SQLiteException
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import androidx.preference.PreferenceManager

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R

import org.json.JSONArray
import org.json.JSONObject

class InStockReportWidgetRemoteViewFactory(
    private val context: Context
) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Every display line in order (separators, header lines, item lines, trailing blank padding);
     * a list index is the widget row position.
     */
    private var report: MutableList<String> = mutableListOf()


    override fun onCreate() {
        loadData()
    }

    /**
     * Runs when the widget's data is marked changed, so each refresh re-queries the database.
     */
    override fun onDataSetChanged() {
        loadData()
    }

    private fun loadData() {

        // Returning before the clear keeps the previous report on screen when the database is
        // missing, the query fails or no rows match.
        val curItems = retrieveItems(); if (curItems.length() == 0) {
            return
        }
        report.clear()
        // Filled with padded column names here, then reused below for each row's cells.
        var header = mutableListOf<String>()
        //Output headers
        InStockReportAppWidget.widgetColumns.forEach { col ->
            if (col.isVisible) {
                header.add(col.name.padEnd(col.contentLength))
            }
        }
        // Width of separator and padding lines; 42 stays only when no column or more than five are
        // visible, since then no header line sets it.
        var reportLength = 42
        // Up to three cells share one line, e.g. widths 10, 20 and 8 give a 10+1+20+1+8 = 40
        // character header and a 40-dash separator above it.
        if (header.size in 1..3) {
            header.joinToString("|").let { headerLine ->
                reportLength = headerLine.length
                report.add("-".repeat(reportLength))
                report.add(headerLine)
            }
        } else if (header.size == 4) {
            header.subList(0, 3).joinToString("|").let { headerLine ->
                reportLength = headerLine.length
                report.add("-".repeat(reportLength))
                report.add(headerLine)
            }
            // A fourth visible column goes on its own line, padded to the first line's width.
            var nextValue = header[3].padEnd(reportLength)
            report.add(nextValue)
        } else if (header.size == 5) {
            header.subList(0, 3).joinToString("|").let { headerLine ->
                reportLength = headerLine.length
                report.add("-".repeat(reportLength))
                report.add(headerLine)
            }
            // With five visible columns the fourth and fifth share a second line, each padded to
            // 20, giving 41 characters whatever reportLength is.
            var nextValue = header[3].padEnd(20) + "|" + header[4].padEnd(20)
            report.add(nextValue)
        }
        report.add("-".repeat(reportLength))


        //Output rows
        for (i in 0 until curItems.length()) {
            val jsonObject = JSONObject(curItems.get(i).toString())
            header.clear()

            (0 until InStockReportAppWidget.widgetColumns.size).forEach { i ->
                if (InStockReportAppWidget.widgetColumns[i].isVisible) {
                    var nextValue = InStockReportAppWidget.widgetColumns[i].sqlFieldName ?: ""
                    val maxLength = InStockReportAppWidget.widgetColumns[i].contentLength
                    // Quantity columns read the qty alias that both query forms produce, not the
                    // column's own field name; optDouble gives NaN when qty is absent.
                    if (nextValue.contains("sumOfAvailPhysical") || nextValue.contains("qty")) {
                        nextValue = jsonObject.optDouble("qty").toString().padEnd(maxLength)
                            .substring(0, maxLength)
                        header.add(nextValue)
                    } else {
                        // optString gives an empty string for a field the row lacks; padEnd then
                        // substring makes each cell exactly maxLength wide, so with 6 "Widget A"
                        // becomes "Widget".
                        nextValue =
                            jsonObject.optString(nextValue).toString().padEnd(maxLength)
                                .substring(0, maxLength)
                        header.add(nextValue)
                    }

                }
            }
            // Rows follow the header's 1–3, 4 and 5 column layouts so cells line up under their
            // names.
            if (header.size in 1 .. 3) {
                header.joinToString("|").let {
                    var row = it
                    report.add(row)
                }
            } else if (header.size == 4) {
                header.subList(0, 3).joinToString("|").let { row ->
                    report.add(row)
                }
                var nextValue = header[3].padEnd(reportLength)
                report.add(nextValue)
            } else if (header.size == 5) {
                header.subList(0, 3).joinToString("|").let { row ->
                    report.add(row)
                }
                var nextValue = header[3].padEnd(20) + "|" + header[4].padEnd(20)
                report.add(nextValue)
            }
            report.add("-".repeat(reportLength))
        }
        // Four blank lines of the report width pad the end of the list.
        report.add(" ".repeat(reportLength))
        report.add(" ".repeat(reportLength))
        report.add(" ".repeat(reportLength))
        report.add(" ".repeat(reportLength))
    }

    /**
     * Sets each column's isVisible from the boolean preference "col" plus its name, defaulting to
     * hidden, and returns the query rows, or an empty array when the database is absent or the
     * query throws SQLiteException.
     */
    private fun retrieveItems(): JSONArray {

        var itemsFromDB: JSONArray
        val dmsApplication = NAVmobileApplication.dMSApplication
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        var jsonString: String?
        //If the DB itself doesn't exist, fetchSql should not be called
        if (!dmsApplication.databaseManager.dataBaseExists) {
            return JSONArray("[]")
        }
        //Determine field names to pull from SQL statement from Shared Preferences
        var fieldsFromDB = ""
        (0 until InStockReportAppWidget.widgetColumns.size).forEach { i ->
            val isVisibleKey = "col".plus(InStockReportAppWidget.widgetColumns[i].name)
            val isVisible =
                sharedPreferences.getBoolean(isVisibleKey, false)
            InStockReportAppWidget.widgetColumns[i].isVisible = isVisible
            if (isVisible) {
                // The column named like column index 2 selects sumOfAvailPhysical as qty, the key
                // loadData reads; others add their sqlFieldName.
                fieldsFromDB +=
                    if (InStockReportAppWidget.widgetColumns[i].name == InStockReportAppWidget.widgetColumns[2].name)
                        "sumOfAvailPhysical as qty, "
                    else InStockReportAppWidget.widgetColumns[i].sqlFieldName + ", "
            }
        }
        // Drops the trailing separator, e.g. "no, name, " becomes "no, name".
        fieldsFromDB = fieldsFromDB.removeSuffix(", ")
        // Havana mode joins items with inventory and sales-unit conversion, keeps items with both
        // units set and positive available stock, sorts by name, takes 100 and selects the visible
        // fields; otherwise three fixed fields are selected whatever columns are visible.
        var sqlStmt =
            if (NAVmobileApplication.dMSApplication.configManager.serverMode == "server.mode.havana") {
                "SELECT " +
                        fieldsFromDB +

                        " FROM " +
                        "(" +
                        "SELECT SLA_Item.*, SLA_UOMConversion.factor, SLA_Inventory.* " +
                        "FROM  SLA_Item  \n" +
                        " LEFT JOIN SLA_Inventory  ON   SLA_Item.no = SLA_Inventory.itemId \n" +
                        " LEFT JOIN SLA_UOMConversion ON   SLA_Item.no = SLA_UOMConversion.itemNo and SLA_Item.salesUnitOfMeasure = SLA_UOMConversion.code   WHERE (salesUnitOfMeasure is not null and baseUnitOfMeasure is not null and sumOfAvailPhysical>0 )\n" +
                        " ORDER BY  SLA_Item.name ASC" +
                        " LIMIT 100\n" +
                        ")"
            } else {
                "SELECT SLA_Item.no, SLA_Item.name, SLA_Item.quantityInStock as qty " +
                        "FROM SLA_Item " +
                        "WHERE SLA_Item.quantityInStock > 0"
            }
        print(sqlStmt)
        try {
            jsonString = dmsApplication.databaseManager.fetchSql(sqlStmt)
        } catch (expt: SQLiteException) {
            jsonString = "[]"
        }
        itemsFromDB = JSONArray(jsonString)
        return itemsFromDB
    }

    override fun onDestroy() {

    }

    /**
     * Counts every line, separators and padding included, not items.
     */
    override fun getCount(): Int {
        val sNum = "count=".plus(report.size)
        print(sNum)
        return report.size
    }


    override fun getViewAt(position: Int): RemoteViews =
        RemoteViews(
            context.packageName,
            R.layout.in_stock_report_app_widget_item
        ).apply {
            var curItemContent = report[position]
            if (position == 1) {
                setTextViewText(
                    R.id.tv_header, "|" + curItemContent.plus("|")
                )
                setViewVisibility(R.id.tv_header, View.VISIBLE)
                setViewVisibility(R.id.tv_no, View.GONE)
            }
            else {
                setTextViewText(
                    R.id.tv_no, "|" + curItemContent.plus("|")
                )
                setViewVisibility(R.id.tv_header, View.GONE)
                setViewVisibility(R.id.tv_no, View.VISIBLE)
            }

        }


    override fun getLoadingView(): RemoteViews? = null


    /**
     * The id is the line's text hash, so identical lines such as separators and blank padding
     * share an id.
     */
    override fun getItemId(position: Int): Long = report[position].hashCode().toLong()


    override fun getViewTypeCount(): Int = 1

    override fun hasStableIds(): Boolean = true

}
