/*
 * Lists the local call_logs table newest first, with a header on the first row of each recent
 * period, and lets the user call a number or select and delete rows. Nothing shows until queryDB
 * runs DBQuery: its background step opens the database and queries the table, and its post step
 * builds the adapter, computes headers and wires listeners. setViewValue formats each row as it is
 * bound. A click passes the number to the host activity; a long click toggles the row and starts
 * or ends the action mode run by ModeCallback, whose delete removes checked ids and queries again.
 */
package com.app.rflSmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import opt.log.OmLogger;

public class CallLogsFragment extends Fragment implements AdapterView.OnItemClickListener, SimpleCursorAdapter.ViewBinder, AdapterView.OnItemLongClickListener {
    /**
     * Non-null only while the contextual action mode is showing; click handling branches on it.
     */
    public ActionMode mMode;
    /**
     * Opened by DBQuery and reused by the delete action, so a delete only works after a query has
     * run.
     */
    SQLiteDatabase db;
    DialerDbHelper mDbHelper;
    /**
     * One entry per cursor position, holding the header text for rows that start a period and null
     * for all others.
     */
    String[] headerList;

    /**
     * These indices follow the column order of PROJECTION, so reordering either breaks the cursor
     * reads in this class.
     */
    private static final int CALL_LOG_ID_INDEX = 0;
    private static final int CALL_LOG_NUMBER_INDEX = 1;
    private static final int CALL_LOG_DATE_TIME_INDEX = 2;
    private static final int CALL_LOG_DURATION_INDEX = 3;
    private static final int CALL_LOG_NAME_INDEX = 4;
    private static final int CALL_LOG_THUMBNAIL_URI_INDEX = 5;
    private static final int CALL_LOG_CALL_TYPE_INDEX = 6;
    /**
     * Paired by position with TO_IDS: each column is bound into the view with the same index.
     */
    private static final String[] FROM_COLUMNS = {
            "number",
            "date_time",
            "duration",
            "name",
            "thumbnail_uri",
            "call_type"};
    private static final int[] TO_IDS = {
            R.id.call_log_number,
            R.id.call_log_datetime, R.id.call_log_duration,
            R.id.call_log_name, R.id.call_log_thumbnail,
            R.id.call_log_call_type};
    /**
     * The _id column is needed by the cursor adapter and supplies the ids the delete action reads.
     */
    private static final String[] PROJECTION = {
            "_id", "number",
            "date_time", "duration",
            "name", "thumbnail_uri",
            "call_type"};

    ListView mCallLogList;

    private SimpleCursorAdapter mCursorAdapter;
    private Cursor mCallLogsCursor;
    private String mSearchString = "";
    OnCallRequestListener mCallRequestListener;
    Uri mCallLogUri;
    /**
     * Set from the clicked row's displayed time, converted back to the stored pattern.
     */
    private String itemTobeDeleted;
    /**
     * Holds the raw stored time of the last row whose date view was bound.
     */
    private String itemToBeMatched;

    public Cursor getCallLogsCursor() {
        return mCallLogsCursor;
    }

    public SimpleCursorAdapter getCallLogsCursorAdapter() {
        return mCursorAdapter;
    }

    public CallLogsFragment() {

    }

    /**
     * Returns null instead of a fragment if construction throws.
     */
    public static CallLogsFragment newInstance() {


        try {


            CallLogsFragment fragment = new CallLogsFragment();
            return fragment;


        } catch (Exception ex) {


            OmLogger.logger.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(ex));


        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        return inflater.inflate(R.layout.fragment_call_logs, container, false);


    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        // The time is read back from the row's displayed text rather than from the cursor.
        TextView dateTimeView = (TextView) view.findViewById(R.id.call_log_datetime);
        String dateTime = dateTimeView.getText().toString().trim();
        itemTobeDeleted = reParsingDateToOld(dateTime);
        Log.d("G-LOGS", "onItemClick: " + itemTobeDeleted);

        SimpleCursorAdapter adapter = (SimpleCursorAdapter) parent.getAdapter();
        Cursor cursor = adapter.getCursor();

        cursor.moveToPosition(position);
        // In multiple-choice mode the ListView has already toggled this row's check before this
        // listener runs, so the action mode ends once the last checked row is cleared.
        if (mMode != null) {
            SparseBooleanArray checkedItems = mCallLogList
                    .getCheckedItemPositions();
            boolean checked = false;
            // The array can keep false entries for rows that were unchecked, so its values are
            // scanned rather than its size.
            for (int i = 0; i < checkedItems.size() && !checked; ++i) {
                checked = checkedItems.valueAt(i);
            }
            if (!checked) {
                mMode.finish();
            }
            mCursorAdapter.notifyDataSetChanged();
        } else {
            // Outside action mode the click only asks the host activity to call the row's number.
            mCallRequestListener.onCallRequest(cursor.getString(CALL_LOG_NUMBER_INDEX));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        // Long clicks toggle the check by hand because they do not go through the list's own click
        // toggling.
        mCallLogList.setItemChecked(position,
                !mCallLogList.isItemChecked(position));
        SparseBooleanArray checkedItems = mCallLogList.getCheckedItemPositions();
        boolean checked = false;

        TextView dateTimeView = (TextView) view.findViewById(R.id.call_log_datetime);
        String dateTime = dateTimeView.getText().toString().trim();
        itemTobeDeleted = reParsingDateToOld(dateTime);
        Log.d("G-LOGS", "onItemLongClick: " + itemTobeDeleted);

        for (int i = 0; i < checkedItems.size() && !checked; ++i) {
            checked = checkedItems.valueAt(i);
        }
        // The first checked row starts the action mode; clearing the last one ends it.
        if (checked) {
            if (mMode == null)
                mMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ModeCallback());
        } else {
            if (mMode != null)
                mMode.finish();
        }
        mCursorAdapter.notifyDataSetChanged();
        // Returning true consumes the long click so no normal click follows it.
        return true;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // A row with no thumbnail gets the placeholder contact image.
        if (columnIndex == CALL_LOG_THUMBNAIL_URI_INDEX
                && cursor.getString(CALL_LOG_THUMBNAIL_URI_INDEX) == null) {
            Drawable drawable = getResources().getDrawable(R.drawable.empty_contacts);
            ((ImageView) view).setImageDrawable(drawable);

            return true;
        }
        // With no name, the number is shown in the name view and the separate number view is
        // hidden so it is not shown twice.
        if (columnIndex == CALL_LOG_NAME_INDEX
                && cursor.getString(CALL_LOG_NAME_INDEX) == null) {
            ((TextView) view).setText(cursor.getString(CALL_LOG_NUMBER_INDEX));
            return true;
        } else if (columnIndex == CALL_LOG_NUMBER_INDEX
                && cursor.getString(CALL_LOG_NAME_INDEX) == null) {
            view.setVisibility(View.GONE);
            return true;
        } else if (columnIndex == CALL_LOG_NUMBER_INDEX) {
            view.setVisibility(View.VISIBLE);
        }

        // Each call type gets its own icon; a type matching none of these leaves the view's
        // previous image.
        if (columnIndex == CALL_LOG_CALL_TYPE_INDEX) {

            if (cursor.getInt(CALL_LOG_CALL_TYPE_INDEX) == DialerContract.CALL_TYPE_OUTGOING) {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_call_outgoing_holo_dark);
                ((ImageView) view).setImageDrawable(drawable);
            }
            if (cursor.getInt(CALL_LOG_CALL_TYPE_INDEX) == DialerContract.CALL_TYPE_INCOMING) {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_call_incoming_holo_dark);
                ((ImageView) view).setImageDrawable(drawable);
            }
            if (cursor.getInt(CALL_LOG_CALL_TYPE_INDEX) == DialerContract.CALL_TYPE_MISSED) {

                Drawable drawable = getResources().getDrawable(R.drawable.ic_call_missed_holo_dark);
                ((ImageView) view).setImageDrawable(drawable);
            }
            if (cursor.getInt(CALL_LOG_CALL_TYPE_INDEX) == DialerContract.CALL_TYPE_DISCONNECTED) {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_call_holo_disconnected_dark);
                ((ImageView) view).setImageDrawable(drawable);
            }

            return true;
        }

        // Missed calls show a blank duration instead of the stored value.
        if (columnIndex == CALL_LOG_DURATION_INDEX && cursor.getInt(CALL_LOG_CALL_TYPE_INDEX) == DialerContract.CALL_TYPE_MISSED) {
            ((TextView) view).setText(" ");
            return true;
        }

        if (columnIndex == CALL_LOG_DATE_TIME_INDEX) {


            try {


                // Stored times use this pattern and are shown in a 12-hour form, so 13:05:00 is
                // displayed as 01:05:00 PM after the month name, day and year.
                SimpleDateFormat storedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                itemToBeMatched = cursor.getString(CALL_LOG_DATE_TIME_INDEX);
                Log.d("G-LOGS", "setViewValue: " + itemToBeMatched);

                Date callLogDate = storedFormat.parse(cursor.getString(CALL_LOG_DATE_TIME_INDEX));

                SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy, hh:mm:ss a", Locale.getDefault());
                String s = formatter.format(callLogDate);

                ((TextView) view).setText(s);

                return true;


            } catch (Exception ex) {

                // A time that fails to parse still returns true, so the default text binding is
                // skipped for it.
                OmLogger.logger.info(ex.toString());
                return true;
            }

        }

        return false;
    }


    /**
     * Inverts the display format of setViewValue back into the stored pattern, returning null when
     * the text does not parse; both sides use the default locale, so the round trip depends on it
     * staying the same.
     */
    private String reParsingDateToOld(String dateTime) {

        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy, hh:mm:ss a", Locale.getDefault());
        Date date = null;
        try {
            date = formatter.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        SimpleDateFormat dateParsing = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return dateParsing.format(date);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnCallRequestListener; any other activity fails
            // here when attached.
            mCallRequestListener = (OnCallRequestListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCallRequestListener");
        }

    }

    public void queryDB() {


        // Each call starts a new background query that replaces the cursor, adapter and headers.
        new DBQuery(CallLogsFragment.this).execute();


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the system to call onCreateOptionsMenu on this fragment.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        MainActivity.setRegistrationStatusVisible();

        super.onCreateOptionsMenu(menu, inflater);
    }


    class DBQuery extends AsyncTask<Void, Void, Void> {
        CallLogsFragment mCallLogsFragment;

        DBQuery(CallLogsFragment callLogsFragment) {
            this.mCallLogsFragment = callLogsFragment;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fragment that is no longer attached has no context for the database, so the query
            // is skipped.
            if (getActivity() == null)
                return null;
            mDbHelper = new DialerDbHelper(getActivity());
            db = mDbHelper.getReadableDatabase();
            // Sorting the stored text descending gives newest first because the yyyy-MM-dd
            // HH:mm:ss pattern orders the same way as time.
            mCallLogsCursor = db.query("call_logs",  // table to query
                    PROJECTION,               // columns to return
                    null,                // columns for the WHERE clause
                    null,            // values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    "date_time DESC" /* sort order */);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The list view belongs to the activity layout, so nothing is set up once the fragment
            // has been detached.
            if (getActivity() == null)
                return;
            mCallLogList = (ListView) getActivity().findViewById(R.id.call_log_list);
            // Flags of 0 mean the adapter does not watch the cursor for changes, so updates come
            // only from queryDB.
            mCursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.call_log_list_item, mCallLogsCursor, FROM_COLUMNS, TO_IDS, 0) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    // Checked rows get the selected background, set on every bind because views
                    // are reused.
                    if (mCallLogList.isItemChecked(position)) {
                        v.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.contact_item_selected));
                    } else {
                        v.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.contact_item_background));
                    }

                    try {
                        TextView header = (TextView) v.findViewById(R.id.call_log_header);
                        // Only rows marked during the header pass show a header; errors such as a
                        // missing header view are logged and the row is still returned.
                        if (!TextUtils.isEmpty(headerList[position])) {
                            header.setVisibility(View.VISIBLE);
                            header.setText(headerList[position]);
                        } else {
                            header.setVisibility(View.GONE);
                        }

                    } catch (Exception ex) {

                        OmLogger.logger.error(ex.getStackTrace().toString());
                    }
                    return v;
                }
            };


            try {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date today = new Date();
                String stringDate;
                long actualDays = 0;
                boolean today1 = false, yesterday = false,
                        lastWeek = false, lastmonth = false;
                // Rewinding to -1 makes the first moveToNext land on row 0.
                mCallLogsCursor.moveToPosition(-1);
                headerList = new String[mCallLogsCursor.getCount()];

                // Only the first entry of each period gets a section header
                while (mCallLogsCursor.moveToNext()) {

                    // Only the date part of the stored text is parsed, so callDate is midnight of
                    // the call day and the truncated day count is 0 for today and 1 for any time
                    // yesterday.
                    Date callDate = dateFormatter.parse(mCallLogsCursor.getString(CALL_LOG_DATE_TIME_INDEX));
                    long diff = today.getTime() - callDate.getTime();
                    actualDays = TimeUnit.DAYS.convert(diff,
                            TimeUnit.MILLISECONDS);
                    // Because rows are newest first, each flag puts a header only on the first row
                    // of its period; rows 30 or more days old get no header.
                    if (!today1 && actualDays == 0) {
                        stringDate = "Today";
                        headerList[mCallLogsCursor.getPosition()] = stringDate;
                        today1 = true;
                    } else if (!yesterday && actualDays == 1) {
                        stringDate = "Yesterday";
                        headerList[mCallLogsCursor.getPosition()] = stringDate;
                        yesterday = true;
                    } else if (!lastWeek && actualDays > 1 && actualDays <= 7) {
                        stringDate = "Last Week";
                        headerList[mCallLogsCursor.getPosition()] = stringDate;
                        lastWeek = true;
                    } else if (!lastmonth && actualDays > 7 && actualDays < 30) {
                        stringDate = "Last Month";
                        headerList[mCallLogsCursor.getPosition()] = stringDate;
                        lastmonth = true;
                    }
                }

                // The cursor is returned to the first row before the adapter is attached.
                mCallLogsCursor.moveToFirst();

                // This fragment's setViewValue then formats each row bound by the adapter.
                mCursorAdapter.setViewBinder(mCallLogsFragment);
                mCallLogList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                mCallLogList.setAdapter(mCursorAdapter);

                mCallLogList.setOnItemClickListener(mCallLogsFragment);
                mCallLogList.setOnItemLongClickListener(mCallLogsFragment);

            } catch (Exception ex) {

                OmLogger.logger.error(ex.getStackTrace().toString());
            }

        }
    }

    /**
     * Runs the contextual action mode started by the long click or by select-all.
     */
    private final class ModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.contextual_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is left unchanged whenever the mode is refreshed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the mode unchecks every row so no selection outlives it.
            int count = mCallLogList.getAdapter().getCount();
            for (int i = 0; i < count; i++) {
                mCallLogList.setItemChecked(i, false);
            }
            // Only clears mMode when it still refers to this mode, so ending an older mode cannot
            // discard a newer one.
            if (mode == mMode) {
                mMode = null;
            }
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

            if (item.getItemId() == R.id.cab_action_delete) {
                // Ids are taken from the checked rows before the dialog opens, so later changes to
                // the checks do not alter what is deleted.
                long[] selected = mCallLogList.getCheckedItemIds();
                final long[] finSelectedId = selected;


                final int length = selected.length;
                // Shared by both dialog buttons; only Yes deletes, and No just closes the dialog.
                DialogInterface.OnClickListener onDelete = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            long[] selected = finSelectedId;
                            if (selected.length > 0) {
                                for (long id : selected) {
                                    String[] whereArgs = {String.valueOf(id)};
                                    Log.d("G-LOGS", "onClick: " + String.valueOf(id));
                                    // Each id is deleted by its own statement through the database
                                    // kept from the last query.
                                    db.delete("call_logs", "_id = ?", whereArgs);


                                }


                            }
                            // The list is queried again in the background after the deletes.
                            queryDB();

                            String messageDB = "";
                            // Fewer than two ids use the singular, so 1 gives "1 record deleted"
                            // and 3 gives "3 records deleted".
                            if (selected.length < 2) {
                                messageDB = length + " " + "record deleted";
                            } else
                                messageDB = length + " " + "records deleted";
                            mode.finish();
                            Toast.makeText(getActivity().getApplicationContext(), messageDB, Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                String message;
                if (selected.length < 2) {
                    message = "Delete " + length + " " + "record?";
                } else
                    message = "Delete " + length + " " + "records?";
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message)
                        .setPositiveButton("Yes", onDelete)
                        .setNegativeButton("No", onDelete).setTitle("Delete?").setIcon(R.drawable.ic_menu_delete)
                        .show();
                return true;
            } else if (item.getItemId() == R.id.cab_action_select_all) {
                // The menu item's own checked state toggles between checking and unchecking every
                // row.
                item.setChecked(!item.isChecked());
                boolean check = false;
                if (item.isChecked()) {
                    item.setIcon(getResources().getDrawable(R.drawable.checked_checkbox));
                    int count = mCallLogList.getAdapter().getCount();
                    for (int i = 0; i < count; i++) {
                        mCallLogList.setItemChecked(i, true);
                    }
                    check = true;
                } else {
                    item.setIcon(getResources().getDrawable(R.drawable.unchecked_checkbox));
                    int count = mCallLogList.getAdapter().getCount();
                    for (int i = 0; i < count; i++) {
                        mCallLogList.setItemChecked(i, false);
                    }
                }
                // Checking all keeps or starts the action mode; unchecking all ends it.
                if (check) {
                    if (mMode == null)
                        mMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ModeCallback());
                } else {
                    if (mMode != null)
                        mMode.finish();
                }
                return true;
            }

            // Other menu items are not handled here.
            return false;
        }
    }


}
