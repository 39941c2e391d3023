/*
 * Lets the user pick which in-stock widget columns to show, and saves each choice as a boolean in
 * the default shared preferences under "col" plus the column name. The finish button redraws the
 * widget through InStockReportAppWidget.updateAppWidget and returns RESULT_OK with the widget id.
 * The id is read at the end of onCreate, and the click handler only uses it later, when the button
 * is pressed.
 */
package com.galvovio.navmobile.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.galvovio.navmobile.databinding.ActivityInStockReportWidgetConfigurationBinding
import com.galvovio.navmobile.managers.LogManager

class InStockReportWidgetConfigurationActivity : AppCompatActivity() {

    private var appWidgetId  :Int = 0

    private lateinit var binding : ActivityInStockReportWidgetConfigurationBinding

    companion object{
        var installedModules : Array<String>? = null

    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //setup UI
        val context : Context = this@InStockReportWidgetConfigurationActivity
        val prefs  = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        // Setting the result to canceled first means that any way out other than the finish button
        // reports a canceled setup.
        setResult(RESULT_CANCELED)
        binding = ActivityInStockReportWidgetConfigurationBinding.inflate(layoutInflater)
        setContentView(binding.root)


        //dynamically add elements to UI for selection of columns to display in widget
        for( i in 0..InStockReportAppWidget.widgetColumns.size - 1  ){
            val cb = CheckBox(context)
            cb.text = InStockReportAppWidget.widgetColumns[i].name

            // The key is built from the label, so "Qty" is stored as "colQty"; with no saved value
            // the box starts unchecked.
            cb.isChecked = prefs.getBoolean("col${InStockReportAppWidget.widgetColumns[i].name}",false)
            cb.setOnCheckedChangeListener { compoundButton, b ->
                LogManager.debug("Manage Dynamic Features displayed checked")
                // Each toggle is committed at once through the shared editor, so choices persist
                // even without pressing finish.
                editor.putBoolean("col${InStockReportAppWidget.widgetColumns[i].name}",b)
                editor.commit()
            }
            binding.inStockReportListView.addView(cb)

        }
        binding.fabConfigComplete.setOnClickListener({
            //update widget and exit
            val context = this@InStockReportWidgetConfigurationActivity
            val appWidgetManager: AppWidgetManager =
                AppWidgetManager.getInstance(context)
            InStockReportAppWidget.updateAppWidget(context, appWidgetManager, appWidgetId)
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        })
        // A missing extras bundle or a missing key both fall back to INVALID_APPWIDGET_ID.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // With no valid id there is no widget to configure, so the activity closes with the
        // canceled result.
        if(appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
            finish()
    }


}
