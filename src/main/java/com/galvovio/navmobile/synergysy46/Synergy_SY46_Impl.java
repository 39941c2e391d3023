/*
 * Implements the fiscal printer operations over Bluetooth. Each connecting operation reads
 * printerName from the JSON, checks the adapter with checkPrinterReady, finds the bonded device
 * with getPrinterByName, connects synchronously, registers a PrinterCallback and runs one
 * BluetoothPrintFiscalCashRegister command. Exceptions are logged through LogManager and rethrown,
 * and a finally block calls disconnect, closing the shared socket, on every path. A command's
 * BluetoothResult status is at most logged, so a non-OK reply does not make an operation fail.
 */
package com.galvovio.navmobile.synergysy46;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.galvovio.navmobile.managers.LogManager;
import com.galvovio.navmobile.fiscalprinters.FiscalPrintManagerBase;

import java.util.Set;

import org.json.JSONObject;

public class Synergy_SY46_Impl extends FiscalPrintManagerBase {
    /**
     * Throws a message meant for the user when the device has no Bluetooth or it is turned off,
     * then cancels discovery, which slows connecting. A non-empty printerName must match a bonded
     * device or it throws; an empty name skips that lookup. Returns the default adapter for the
     * caller's own lookup.
     */
    static BluetoothAdapter checkPrinterReady(String printerName) throws Exception {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null) {
            LogManager.error("can not print-device do not support BT");
            throw new Exception("The device does not support bluetooth!");
        }

        if(!bluetoothAdapter.isEnabled()) {
            LogManager.error("can not print-device has BT disabled");
            throw new Exception("Please enable bluetooth on the device!");
        }

        bluetoothAdapter.cancelDiscovery();

        if(printerName.length() > 0) {
            if (getPrinterByName(bluetoothAdapter, printerName) == null) {//is printer by printerName exist
                throw new Exception("Printer with name " + printerName + " can not be found!");
            }
        }

        return bluetoothAdapter;
    }

    /**
     * Returns the first bonded device whose name equals printerName exactly (case-sensitive), or
     * null; a device with a null name is skipped because equals is called on printerName.
     */
    static BluetoothDevice getPrinterByName(BluetoothAdapter bluetoothAdapter, String printerName) {
        Set<BluetoothDevice> pairedList = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedList) {
            if (printerName.equals(device.getName())) {
                return device;
            }
        }

        return null;//return not found
    }

    @Override
    public String PrintFiscalReceipt(JSONObject jsonPrintData) throws Exception {
        throw new Exception("PrintFiscalReceipt Not Implemented");
    }

    @Override
    public String PrintExtendedReceipt(JSONObject anyPrintData) throws Exception {
        throw new Exception("PrintExtendedReceipt Not Implemented");
    }

    @Override
    public String PrintReturnReceipt(JSONObject jsonPrintData) throws Exception {
        // Created before the try so the finally can call disconnect even when reading the JSON or
        // checking the printer fails.
        BluetoothCommunication bluetoothCommunication = new BluetoothCommunication();

        try {
            // getString throws JSONException when printerName is missing, before any connection
            // attempt; the finally still runs disconnect.
            String printerName = jsonPrintData.getString("printerName");

            BluetoothAdapter bluetoothAdapter = checkPrinterReady(printerName);

            BluetoothDevice device = getPrinterByName(bluetoothAdapter, printerName);
            // Blocks until the connect attempt ends; a failed connect() is reported to the
            // callback rather than thrown, so the command below still runs.
            bluetoothCommunication.connectToDevice(device);

            // Registered after connecting, so this connect's events go to whatever callback an
            // earlier call left in the shared field, or nowhere.
            PrinterCallback callback = new PrinterCallback();
            bluetoothCommunication.setCommunicationCallback(callback);

            BluetoothPrintFiscalCashRegister printer = new BluetoothPrintFiscalCashRegister();
            printer.printFiscalReturnReceipt(jsonPrintData);

            // An empty string is the success value; failures arrive as exceptions.
            return "";
        } catch (Exception e) {
            LogManager.error("SY-47 Error: " + e.getMessage());
            // The same exception object is rethrown, so callers see the original type and message.
            throw e;
        } finally {
            // Runs after the return or the rethrow, so the socket is closed before the caller sees
            // either.
            bluetoothCommunication.disconnect();
        }
    }

    @Override
    public void PrintDuplicateFiscalReceipt(JSONObject anyPrintData) throws Exception {
        throw new Exception("PrintDuplicateFiscalReceipt Not Implemented");
    }

    @Override
    public void CancelLastFiscalReceipt(JSONObject anyPrintData) throws Exception {
        // Follows the same sequence as PrintReceipt; the one printer command is unhangPrinter, and
        // the JSON supplies only printerName.
        BluetoothCommunication bluetoothCommunication = new BluetoothCommunication();

        try {
            String printerName = anyPrintData.getString("printerName");

            BluetoothAdapter bluetoothAdapter = checkPrinterReady(printerName);

            BluetoothDevice device = getPrinterByName(bluetoothAdapter, printerName);
            bluetoothCommunication.connectToDevice(device);

            PrinterCallback callback = new PrinterCallback();
            bluetoothCommunication.setCommunicationCallback(callback);
            BluetoothPrintFiscalCashRegister cashRegisterPrinter = new BluetoothPrintFiscalCashRegister();
            // Any value unhangPrinter returns is not examined.
            cashRegisterPrinter.unhangPrinter();

        } catch (Exception e) {
            LogManager.error("SY-47 Error: " + e.getMessage());
            throw e;
        } finally {
            bluetoothCommunication.disconnect();
        }
    }

    @Override
    public String PrintReceipt(JSONObject jsonPrintData) throws Exception {
        BluetoothCommunication bluetoothCommunication = new BluetoothCommunication();

        try {
            String printerName = jsonPrintData.getString("printerName");

            BluetoothAdapter bluetoothAdapter = checkPrinterReady(printerName);//checks that printer is ready to print

            BluetoothDevice device = getPrinterByName(bluetoothAdapter, printerName);
            bluetoothCommunication.connectToDevice(device);

            PrinterCallback callback = new PrinterCallback();
            bluetoothCommunication.setCommunicationCallback(callback);

            // A new BluetoothPrintFiscalCashRegister is built per call, and it is given no socket
            // or device here.
            BluetoothPrintFiscalCashRegister printer = new BluetoothPrintFiscalCashRegister();
            printer.printFiscalReceipt(jsonPrintData);//print receipt!

            return "";
        } catch (Exception e) {
            LogManager.error("SY-47 Error: " + e.getMessage());
            throw e;
        } finally {
            bluetoothCommunication.disconnect();//disconnect in all cases!
        }
    }

    @Override
    public void PrintInvoice(JSONObject anyPrintData) throws Exception {
        LogManager.info("SY46 PrintInvoice Error Not Implemented");
        throw new Exception("PrintInvoice Not Implemented");
    }

    @Override
    public void PrintNonFiscal(JSONObject anyPrintData) throws Exception {
        throw new Exception("PrintNonFiscal Not Implemented");
    }

    @Override
    public void PrintZReport(JSONObject anyPrintData) throws Exception {
        BluetoothCommunication bluetoothCommunication = new BluetoothCommunication();

        try {
            String printerName = anyPrintData.getString("printerName");

            BluetoothAdapter bluetoothAdapter = checkPrinterReady(printerName);//checks that printer is ready to print

            BluetoothDevice device = getPrinterByName(bluetoothAdapter, printerName);
            bluetoothCommunication.connectToDevice(device);

            PrinterCallback callback = new PrinterCallback();
            bluetoothCommunication.setCommunicationCallback(callback);
            BluetoothPrintFiscalCashRegister cashRegisterPrinter = new BluetoothPrintFiscalCashRegister();

            // printData and its clearRegisters flag must both exist or org.json throws, after the
            // connection is already open; true runs printZReport, false printXReport.
            JSONObject printData = anyPrintData.getJSONObject("printData");

            BluetoothResult ret = null;

            if(printData.getBoolean("clearRegisters")) {
                ret = cashRegisterPrinter.printZReport();
            } else {
                ret = cashRegisterPrinter.printXReport();
            }

            // The status is only logged; whatever it is, the method returns normally.
            if (ret != null) {
                Log.i("SY-47 RES", "" + ret.ResultStatus.toString());
            }

        } catch (Exception e) {
            LogManager.error("SY-47 Error: " + e.getMessage());
            LogManager.error("SY46 PrintZReport Error", e.getMessage());
            throw e;
        } finally {
            bluetoothCommunication.disconnect();
        }
    }

    @Override
    public void PrintMonthlyReport(JSONObject anyPrintData) throws Exception {
        BluetoothCommunication bluetoothCommunication = new BluetoothCommunication();

        try {
            String printerName = anyPrintData.getString("printerName");

            BluetoothAdapter bluetoothAdapter = checkPrinterReady(printerName);//checks that printer is ready to print

            BluetoothDevice device = getPrinterByName(bluetoothAdapter, printerName);
            bluetoothCommunication.connectToDevice(device);

            PrinterCallback callback = new PrinterCallback();
            bluetoothCommunication.setCommunicationCallback(callback);
            BluetoothPrintFiscalCashRegister cashRegisterPrinter = new BluetoothPrintFiscalCashRegister();

            // These checks run after connecting, so a request missing a field opens and then
            // closes a connection before failing; the two dates go to the printer as the raw JSON
            // strings.
            if(anyPrintData.getJSONObject("printData").has("startDate") == false) throw new Exception("The parameter \"startDate\" is mandatory");
            if(anyPrintData.getJSONObject("printData").has("endDate") == false) throw new Exception("The parameter \"endDate\" is mandatory");
            if(anyPrintData.getJSONObject("printData").has("isShortReport") == false) throw new Exception("The parameter \"isShortReport\" is mandatory");

            BluetoothResult ret = cashRegisterPrinter.printFiscalMemoryMonthlyReport(
                    anyPrintData.getJSONObject("printData").getString("startDate"),
                    anyPrintData.getJSONObject("printData").getString("endDate"),
                    anyPrintData.getJSONObject("printData").getBoolean("isShortReport"));

            if (ret != null) {
                Log.i("SY-47 RES", "" + ret.ResultStatus.toString());
            }
        } catch (Exception e) {
            LogManager.error("SY-47 Error: " + e.getMessage());
            LogManager.error("SY46 PrintMonthlyReport Error", e.getMessage());
            throw e;
        } finally {
            bluetoothCommunication.disconnect();
        }
    }

    @Override
    public void SetPrinterDateAndTime(JSONObject anyPrintData) throws Exception {
        BluetoothCommunication bluetoothCommunication = new BluetoothCommunication();

        try {
            String printerName = anyPrintData.getString("printerName");

            // Parameters are read before any Bluetooth work, so a request without printData or
            // date fails without connecting.
            String date = anyPrintData.getJSONObject("printData").getString("date");

            String time = "00:00:00";

            if(anyPrintData.getJSONObject("printData").has("time")) {
                time = anyPrintData.getJSONObject("printData").getString("time");
            }

            // Joins date and time with one space: date D without a time gives "D 00:00:00", passed
            // to setPrinterDateTime as is.
            date += " " + time;

            BluetoothAdapter bluetoothAdapter = checkPrinterReady(printerName);//checks that printer is ready to print

            BluetoothDevice device = getPrinterByName(bluetoothAdapter, printerName);
            bluetoothCommunication.connectToDevice(device);

            PrinterCallback callback = new PrinterCallback();
            bluetoothCommunication.setCommunicationCallback(callback);
            BluetoothPrintFiscalCashRegister cashRegisterPrinter = new BluetoothPrintFiscalCashRegister();

            // The result status is only logged; the method returns normally whatever the printer
            // replied.
            BluetoothResult ret = cashRegisterPrinter.setPrinterDateTime(date);

            if (ret != null) {
                Log.i("SY-47 RES", "" + ret.ResultStatus.toString());
            }

        } catch (Exception e) {
            LogManager.error("SY46 SetPrinterDateAndTime Error", e.getMessage());
            throw e;
        } finally {
            bluetoothCommunication.disconnect();
        }

    }

    @Override
    public String GetPrinterDateAndTime(JSONObject anyPrintData) throws Exception {
        BluetoothCommunication bluetoothCommunication = new BluetoothCommunication();

        try {
            String printerName = anyPrintData.getString("printerName");

            BluetoothAdapter bluetoothAdapter = checkPrinterReady(printerName);//checks that printer is ready to print

            BluetoothDevice device = getPrinterByName(bluetoothAdapter, printerName);
            bluetoothCommunication.connectToDevice(device);

            PrinterCallback callback = new PrinterCallback();
            bluetoothCommunication.setCommunicationCallback(callback);
            BluetoothPrintFiscalCashRegister cashRegisterPrinter = new BluetoothPrintFiscalCashRegister();

            BluetoothResult res = cashRegisterPrinter.getPrinterDateTime();

            // The status is logged but not checked: a TIMEOUT_READING result still reaches the
            // parsing below with its empty default Data, which fails the P check.
            Log.i("SY-47 RES", "" + res.ResultStatus.toString());
            // The reply data is decoded with the platform default charset and split on tabs; the
            // first field must be exactly P, else the whole text goes into the exception, and the
            // second field is returned, so Data "P\tX\tY" yields "X".
            String dateTimeResult = new String(res.Data);
            String[] result = dateTimeResult.split("\t");

            // split drops trailing empty fields but returns one element for text without tabs, so
            // the else branch runs only when Data holds nothing but tabs; empty Data gives one
            // empty field and fails the P check.
            if(result.length > 0) {
                if(!result[0].equals("P")) {
                    throw new Exception("Error when retrieving printer date and time. " + dateTimeResult);
                }

                return result[1];
            }
            else {
                return "";
            }

        } catch (Exception e) {
            LogManager.error("SY46 GetPrinterDateAndTime Error", e.getMessage());
            throw e;
        } finally {
            bluetoothCommunication.disconnect();
        }
    }

    @Override
    public void SetFiscalPrinterCustomPaymentMode(JSONObject anyPrintData) throws Exception {
        throw new Exception("SetFiscalPrinterCustomPaymentMode Not Implemented");
    }

    @Override
    public String GetFiscalPrinterInvoiceNoDetailed(JSONObject anyPrintData) throws Exception {
        throw new Exception("GetFiscalPrinterInvoiceNoDetailed Not Implemented");
    }

    @Override
    public String SetFiscalPrinterDocSerie(JSONObject anyPrintData) throws Exception {
        throw new Exception("SetFiscalPrinterDocSerie Not Implemented");
    }
}
