package com.torvilix.cbd.common.util;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Shared helpers of the plug-ins: the common date formats, the begin/end date check of a form,
 * and the show parameters for opening a bill or a form.
 */
public class CBDUtils {

    /** A day, e.g. 2024-03-05; text built as sDate + "-01-01" or sdDate + "-01" parses with it. */
    public static final SimpleDateFormat sdfDate = new SharedDateFormat("yyyy-MM-dd");

    /** A day and time, e.g. 2024-03-05 14:30:00. */
    public static final SimpleDateFormat sdfDateTime = new SharedDateFormat("yyyy-MM-dd HH:mm:ss");

    /** The year alone, e.g. 2024: the period of annual leave, plans and statistics ("当前年"). */
    public static final SimpleDateFormat sDate = new SharedDateFormat("yyyy");

    /** Year and month, e.g. 2024-03 ("当前年月"); "-01" appended gives the month's first day. */
    public static final SimpleDateFormat sdDate = new SharedDateFormat("yyyy-MM");

    /**
     * The formats above are shared by every thread; each formats, parses and is copied under its
     * own lock, so two users at the same moment neither corrupt a date nor make it throw.
     */
    private static final class SharedDateFormat extends SimpleDateFormat {
        private static final long serialVersionUID = 1L;

        SharedDateFormat(String pattern) {
            super(pattern);
        }

        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        @Override
        public synchronized Date parse(String text, ParsePosition pos) {
            return super.parse(text, pos);
        }

        @Override
        public synchronized Object clone() {
            return super.clone();
        }
    }

    /**
     * True when begin is not later than end (begin <= end), so a pair of equal dates passes.
     * Callers use it both ways: a start/end pair is valid when it returns true, and a list is
     * scanned for the earliest start with (candidate, current) and the latest end with
     * (current, candidate).
     */
    public static boolean dateCompareTo(Date begin, Date end) {
        return begin.compareTo(end) <= 0;
    }

    /**
     * Checks the header dates beginField/endField of the model: when both are set and the end is
     * earlier than the begin, both are cleared and msg is shown as a tip. An empty date passes.
     */
    public static void beginDateAndEndDateCompare(IDataModel model, IFormView view, String beginField, String endField, String msg) {
        Date begin = (Date) model.getValue(beginField);
        Date end = (Date) model.getValue(endField);
        if (begin != null && end != null && !dateCompareTo(begin, end)) {
            model.setValue(beginField, null);
            model.setValue(endField, null);
            view.showTipNotification(msg);
        }
    }

    /** The same check on the entry row index. */
    public static void beginDateAndEndDateCompare(IDataModel model, IFormView view, String beginField, String endField, String msg, int index) {
        Date begin = (Date) model.getValue(beginField, index);
        Date end = (Date) model.getValue(endField, index);
        if (begin != null && end != null && !dateCompareTo(begin, end)) {
            model.setValue(beginField, null, index);
            model.setValue(endField, null, index);
            view.showTipNotification(msg);
        }
    }

    /** Writes the year (yyyy) of the date field dateField as text into textField. */
    public static void formatDate(IDataModel model, String dateField, String textField) {
        formatDate(model, dateField, textField, "yyyy");
    }

    /** Writes the date field dateField formatted with pattern into textField; an empty date clears it. */
    public static void formatDate(IDataModel model, String dateField, String textField, String pattern) {
        Date date = (Date) model.getValue(dateField);
        model.setValue(textField, date == null ? null : new SimpleDateFormat(pattern).format(date));
    }

    /**
     * Show parameter opening bill formId with primary key pkId in status, shown as showType, with
     * the custom parameters (may be null) and the close callback (may be null).
     */
    public static BillShowParameter createBillShowParameter(String formId, ShowType showType, OperationStatus status, Object pkId,
            Map<String, Object> customParams, CloseCallBack closeCallBack) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        return parameter;
    }

    /** Show parameter opening form formId as showType, with the custom parameters and close callback (each may be null). */
    public static FormShowParameter createFormShowParameter(String formId, ShowType showType, Map<String, Object> customParams,
            CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        return parameter;
    }
}
