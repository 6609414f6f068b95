package com.app.rflSmart;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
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

import opt.log.OmLogger;

/**
 * Lists phone numbers whose contact name contains the search text. Adjacent duplicate numbers are
 * dropped, and a tapped row is passed to the host activity's OnCallRequestListener.
 */
public class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, SimpleCursorAdapter.ViewBinder {
	
	private static final String ARG_SEARCH_STRING = "searchString";
    /**
     * Order must match TO_IDS: name, number, photo.
     */
    private static final String[] FROM_COLUMNS = {
            Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.HONEYCOMB ?
                    Phone.DISPLAY_NAME_PRIMARY :
                    Phone.DISPLAY_NAME,
            Phone.NUMBER,
            Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.HONEYCOMB ?
                    Phone.PHOTO_THUMBNAIL_URI :
                    Phone.PHOTO_ID
    };
    private static final int[] TO_IDS = {
            R.id.contact_name,
            R.id.contact_number,
            R.id.contact_thumbnail
    };

    /**
     * Positions in PROJECTION: _ID 0, LOOKUP_KEY 1, display name 2, number 3, photo 4.
     * onLoadFinished reads the name as LOOKUP_KEY_INDEX + 1.
     */
    private static final int CONTACT_ID_INDEX = 0;
    private static final int LOOKUP_KEY_INDEX = 1;
    private static final int CONTACT_NUMBER_INDEX = 3;
    private static final int PHOTO_THUMBNAIL_INDEX = 4;

    String mContactKey;
    Uri mContactUri;
    OnCallRequestListener mCallRequestListener;
    long mContactId;
    ListView mContactsList;
    private SimpleCursorAdapter mCursorAdapter;
    SearchView mSearchView;

    // Define the columns to return for each loader.
    private static final String[] PROJECTION =
            {
                    Phone._ID, Phone.LOOKUP_KEY,
                    Build.VERSION.SDK_INT
                            >= Build.VERSION_CODES.HONEYCOMB ?
                            Phone.DISPLAY_NAME_PRIMARY :
                            Phone.DISPLAY_NAME,
                    Phone.NUMBER,
                    Build.VERSION.SDK_INT
                            >= Build.VERSION_CODES.HONEYCOMB ?
                            Phone.PHOTO_THUMBNAIL_URI :
                            Phone.PHOTO_ID
            };

    // Matches contacts whose display name contains the search string
    private static final String SELECTION =
            Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.HONEYCOMB ?
                    Phone.DISPLAY_NAME_PRIMARY + " LIKE ?"
                    :
                    Phone.DISPLAY_NAME + " LIKE ?";

    /**
     * Can become null from the arguments in onCreate; onCreateView resets it to "" before the
     * first query.
     */
    private String mSearchString = "";

    /**
     * An array to contain the search string. A single element array is declared, since only one
     * keyword (another term for search string) is allowed for the search UI (user interface) <p>
     * <p/>
     * The array is declared here at the "top level" because it is used in more than one place.
     */
    private String[] mSelectionArgs = {""};

    public static ContactsFragment newInstance(String searchString){
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SEARCH_STRING, searchString);
        fragment.setArguments(args);
        return fragment;
    }

    public ContactsFragment(){
        // Empty constructor required for fragment subclasses
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        // Gets a handle to the incoming Intent
        Intent contactIntent = getActivity().getIntent();
        // If the Intent action is Intent.ACTION_SEARCH, then sets the search string
        // to the contents of Intent.EXTRA_QUERY.
        if (Intent.ACTION_SEARCH.equals(contactIntent.getAction())) {
            // A search intent overrides the search string passed as an argument.
            mSearchString = contactIntent.getStringExtra(SearchManager.QUERY);
        }

        if (mSearchString == null) {
            mSearchString = "";
        }

		// Starts the contacts query only once the contacts permission is granted
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)!= PackageManager.PERMISSION_GRANTED) {
			// The loader id reuses the permission request code. When permission is missing,
			// loading waits for onRequestPermissionsResult.
			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_CONTACTS);
		}else{
		getLoaderManager().initLoader(PERMISSION_CONTACTS, null, this);
		}
		mContactsList = (ListView) rootView.findViewById(R.id.contact_list);		
		// No cursor until the loader delivers one.
		mCursorAdapter = new SimpleCursorAdapter(
				getActivity(),
				R.layout.contact_list_item,
				null,
				FROM_COLUMNS, TO_IDS,
				0);
		mCursorAdapter.setViewBinder(this);
		// Sets the adapter to use the ListView, which uses the internal row id as the ListView
		// row id for each returned row.
		mContactsList.setAdapter(mCursorAdapter);
		// Get's the list's click listener
		mContactsList.setOnItemClickListener(this);
        
        return rootView;
    }

	public static final int PERMISSION_CONTACTS = 0;

	public void onRequestPermissionsResult(int requestCode, String[] permissions,

										   int[] grantResults) {

		if (requestCode == PERMISSION_CONTACTS) {
			// An empty result array means the request was cancelled and is treated as a denial,
			// which hides the list.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				getLoaderManager().initLoader(PERMISSION_CONTACTS, null, this);
			} else {
				mContactsList.setVisibility(View.GONE);
			}

		}

	}


    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // For example, "ann" becomes "%ann%". SQLite LIKE ignores ASCII case. An empty search
        // gives "%%", which matches every non-null name.
        mSelectionArgs[0] = "%" + mSearchString + "%";
        return new CursorLoader(getActivity(),
                // The content URI of the phone contacts
                Phone.CONTENT_URI,

                PROJECTION, // The columns to return for each row
                SELECTION,
                mSelectionArgs, // The search pattern
                Phone.DISPLAY_NAME + " COLLATE NOCASE"                 // Sorted by display name
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        try {
            // Uses the same columns as PROJECTION so the index constants stay valid for the
            // adapter and for onItemClick.
            MatrixCursor pickContactCursor = new MatrixCursor(PROJECTION);

            if (cursor.moveToFirst()) {
                String lastNumber = "";
                do {
                    String currentNumber = cursor.getString(CONTACT_NUMBER_INDEX);

                    // Skips consecutive rows with the same number
                    if (currentNumber.compareTo(lastNumber) != 0) {
                        lastNumber = currentNumber;
                        pickContactCursor.addRow(new Object[]{
                                cursor.getString(CONTACT_ID_INDEX),
                                cursor.getString(LOOKUP_KEY_INDEX),
                                cursor.getString(LOOKUP_KEY_INDEX + 1),
                                cursor.getString(CONTACT_NUMBER_INDEX),
                                cursor.getString(PHOTO_THUMBNAIL_INDEX)
                        });
                    }
                } while (cursor.moveToNext());
            }

            // Changes the SimpleCursorAdapter cursor to the Cursor loaded in this callback.
            mCursorAdapter.swapCursor(pickContactCursor);
        } catch (Exception e) {
            OmLogger.logger.error("Contacts not listed: " + e);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Delete the reference to the existing Cursor
        mCursorAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The _ID was copied into the MatrixCursor as a string; getLong parses it back.
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) parent.getAdapter();
        // Gets the Cursor object currently bound to the ListView
        String rowNumber = "";
        Cursor cursor = adapter.getCursor();
        // Moves to the Cursor row corresponding to the ListView item that was clicked
        cursor.moveToPosition(position);
        // Retrieves the contact's _ID value
        mContactId = cursor.getLong(CONTACT_ID_INDEX);
        // Creates a content URI for the selected contact
        mContactKey = cursor.getString(LOOKUP_KEY_INDEX);
        // The lookup URI stays valid even if the contact's row id changes.
        mContactUri = ContactsContract.Contacts.getLookupUri(mContactId, mContactKey);

        rowNumber = cursor.getString(CONTACT_NUMBER_INDEX);
        // Sends the call request to the attached activity
        mCallRequestListener.onCallRequest(rowNumber);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // If there's no photo URI for this contact
        if ((columnIndex == PHOTO_THUMBNAIL_INDEX) && cursor.getString(PHOTO_THUMBNAIL_INDEX) == null) {
            // Shows a default photo
            ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.empty_contacts));
            return true;
        } else {
            // Otherwise, returns false to let the framework handle this photo
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // May set null when the argument holds null; onCreateView handles that.
        if (getArguments() != null) {
            mSearchString = getArguments().getString("searchString");
        }
        setHasOptionsMenu(true);
    }

    /**
     * Wires the search box so every text change re-queries contacts.
     */
    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem item = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(item);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        mSearchView.setIconifiedByDefault(false);
        item.setVisible(true);
        mSearchView.setQueryHint(getActivity().getResources().getString(R.string.contact_search_hint));
        TextView searchTextView = (TextView) mSearchView.findViewById(
                R.id.search_src_text);
        searchTextView.setHintTextColor(Color.WHITE);
        mSearchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    public boolean onQueryTextChange(String newText) {
                        // Called when the user changes the query text.
                        mSearchString = newText;
                        searchContacts();
                        return true;
                    }

                    public boolean onQueryTextSubmit(String query) {
                        // Called when the user submits the query. This could be due to a key press on the
                        // keyboard or due to pressing a submit button.
                        // The listener can override the standard behavior by returning true
                        // to indicate that it has handled the submit request. Otherwise return false to
                        // let the SearchView handle the submission by launching any associated intent.
                        mSearchString = query;
                        searchContacts();
                        return true;
                    }
                }
        );
        super.onCreateOptionsMenu(menu,inflater);
    }
    
    private void searchContacts(){
        // Restarting drops the old query and rebuilds it through onCreateLoader with the current
        // mSearchString; without the contacts permission there is nothing to query.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
            getLoaderManager().restartLoader(PERMISSION_CONTACTS, null, this);
    }

    @Override
    public void onAttach(Activity activity){
    	super.onAttach(activity);
    	try {
    		// The host activity must implement OnCallRequestListener; otherwise attaching fails
    		// with a clearer message.
    		mCallRequestListener = (OnCallRequestListener) activity;
    	} catch (ClassCastException e) {
    		throw new ClassCastException(activity.toString()
    				+ " must implement OnCallRequestListener");
    	}
    }
}
