/*
 * Shows either a two-level catalog of maps read from a database or a list of past searches, and
 * hands the user's pick to the host activity through TripCallbacks. onCreateView loads the history
 * once and wires the list, the up button and the history switch. It then shows either the history
 * (in directions mode) or the catalog through reloadList. reloadList picks the level from
 * selectedFirstMapId: null lists first-level entries, otherwise the second-level entries whose
 * map_id_first equals that id. setDirectionsMode and setRouteFrom take effect only if called
 * before onCreateView, which reads directionsMode.
 */
package com.beldario.appid413.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.beldario.appid413.R;
import com.beldario.appid413.adapters.CategoryAdapter;
import com.beldario.appid413.adapters.HistoryAdapter;
import com.beldario.appid413.callbacks.TripCallbacks;
import com.beldario.appid413.database.EasySearchHistoryTable;
import com.beldario.appid413.database.MapList;
import com.beldario.appid413.database.MapListFirst;
import com.beldario.appid413.helper.Helper;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.Settings;
import com.beldario.appid413.maps.StartHelper;

import java.util.HashMap;

public class CatalogFragment extends Fragment implements View.OnClickListener {
    private LinearLayout upButtonLayout;
    private String appId = "";
    private MyPreferencesManager preferences;
    /**
     * Rows of the catalog level now shown, each mapping column names to values; the click handler
     * looks them up by list position, and the field stays null until reloadList queries an
     * existing table.
     */
    private SparseArray<HashMap<String, String>> catalogMaps;
    SparseArray<HashMap<String, String>> historyMaps;
    /**
     * Set by reloadList; selectMap uses it to decide between drilling into a first-level entry and
     * opening a map.
     */
    private boolean atRootLevel;
    /**
     * map_id of the chosen first-level entry; null means the root level is shown.
     */
    private String selectedFirstMapId = null;
    private ListView listView;
    private String language = "en";
    private int topPadding;
    private TripCallbacks callbacks;
    private Switch historySwitch;
    private LinearLayout downloadDataLayout;
    /**
     * When true the switch is hidden, only history is listed, and a history tap sends the row's
     * coordinates as a route point instead of opening the place.
     */
    private boolean directionsMode = false;
    private boolean routeFrom = false;
    private Helper helper;


    public static CatalogFragment newInstance() {
        return new CatalogFragment();
    }

    @Override
    public void onAttach(final Context context) {
        Log.d("CatalogFragment", "onAttach");
        super.onAttach(context);
        try {
            // The host activity must implement TripCallbacks; any other host fails here with a
            // more descriptive ClassCastException.
            callbacks = (TripCallbacks) context;
        }
        catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onCatalog");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("CatalogFragment", "onCreateView");
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the list stays visible
        // above it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        helper = new Helper(getContext());
        language = new Helper(getContext()).getPersistLang();
        final View view = inflater.inflate(R.layout.catalog_fragment, container, false);
        final LinearLayout containerLayout = (LinearLayout) view.findViewById(R.id.catalog_fragment_container);
        preferences = new MyPreferencesManager(getContext());
        listView = (ListView) view.findViewById(R.id.catalog_fragment_listView);
        containerLayout.setPadding(0, topPadding, 0, 0);
        // History is read before the switch listener or directions mode can call showHistory,
        // which hands historyMaps straight to the adapter.
        loadHistory();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The catalog branch needs the switch off, a loaded catalog and directions mode
                // off; in directions mode the switch is hidden but the history branch is still
                // taken.
                if (!historySwitch.isChecked() && catalogMaps != null && !directionsMode) {
                    final HashMap<String, String> map = catalogMaps.get(position);
                    final String mapId = map.get("map_id");
                    final String mapName = map.get("map_name_" + language);
                    selectMap(mapId, mapName);
                } else {
                    if (historyMaps != null) {
                        final HashMap<String, String> map = historyMaps.get(position);
                        // get returns null for a position with no entry, which is reported to the
                        // user as an empty history.
                        if (map != null) {
                            final String mapId = map.get("map_id");
                            final String serverId = map.get("server_id");
                            final String mapName = map.get("map_name_" + language);
                            Log.d("CatalogFragment", "mapId = " + mapId);
                            Log.d("CatalogFragment", "serverId= " + serverId);
                            // A row can carry a map_id, a server_id or both; each non-empty one
                            // triggers its own action, so a row with both opens the map and then
                            // the place or route.
                            if (mapId != null && !mapId.isEmpty()) {
                                openMap(mapId, mapName);
                            }
                            if (serverId != null && !serverId.isEmpty()) {
                                if (directionsMode) {
                                    final String lat = map.get("latitude");
                                    final String lon = map.get("longitude");
                                    final String name = map.get("name");
                                    callbacks.sendRoute(lat, lon, name, routeFrom);
                                } else {
                                    openServerMap(serverId);
                                }
                            }
                        } else {
                            Toast.makeText(getContext(), "History is empty", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

        });
        upButtonLayout = (LinearLayout) view.findViewById(R.id.catalog_fragment_up_button_layout);
        upButtonLayout.setOnClickListener(this);
        historySwitch = (Switch) view.findViewById(R.id.catalog_fragment_switch);
        historySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("CatalogFragment", "isChecked = " + isChecked);
                if (isChecked) {
                    historySwitch.setText(getString(R.string.directory));
                    showHistory();
                } else {
                    historySwitch.setText(getString(R.string.history));
                    reloadList();
                }
            }
        });
        appId = new Settings().getAppId(getContext());
        // The status callback is left empty because only the returned path is used here.
        String obbDbPath = new StartHelper(getContext(), appId, preferences) {
            @Override
            public void updateZipStatus(String status) {
            }
        }.getAPKExpansionFiles("patch");
        Log.d("CatalogFragment", "obbDbPath: " + obbDbPath);
        // An empty path means no patch expansion file was found, so the footer offering a data
        // download is added.
        if (obbDbPath.isEmpty()) {
            addDownloadDataButton();
        }
        if (directionsMode) {
            historySwitch.setVisibility(View.GONE);
            showHistory();
        } else {
            historySwitch.setVisibility(View.VISIBLE);
            reloadList();
        }
        return view;
    }

    public void setRouteFrom(final boolean routeFrom) {
        this.routeFrom = routeFrom;
    }

    public void setDirectionsMode(final boolean directionsMode) {
        this.directionsMode = directionsMode;
    }

    /**
     * Returns to the root state; atRootLevel becomes true again only when reloadList lists the
     * first level.
     */
    public void clearSelection() {
        selectedFirstMapId = null;
        atRootLevel = false;
    }

    private void loadHistory() {
        final EasySearchHistoryTable table = new EasySearchHistoryTable(getContext());
        table.createTableIfNotExists();
        // Newest searches first by descending _id; the database is closed right after the select,
        // so later code uses only the returned rows.
        historyMaps = table.select(table.ALL_COLUMNS, "_id DESC");
        table.closeDatabase();
    }

    private void showHistory() {
        final HistoryAdapter adapter = new HistoryAdapter(getContext(), historyMaps);
        listView.setAdapter(adapter);
    }


    /**
     * Rebuilds the list for the current level. Example: with selectedFirstMapId null it lists
     * MapListFirst sorted by name; after selectMap stores a first-level id, it lists MapList rows
     * where map_id_first equals that id. If the first-level table is missing, the adapter is built
     * from whatever catalogMaps already held, possibly null, and no visibility is changed.
     */
    public void reloadList() {
        final String mapFileName = new Settings().getDbFileName(getContext(), "CatalogFragment");
        final MapListFirst mapListFirst = new MapListFirst(getContext(), mapFileName);
        Log.d("CatalogFragment", "Is exist: " + mapListFirst.isTableExistsWithoutCreating());
        CategoryAdapter adapter;
        // The existence check does not create the table, so a missing catalog database is left as
        // it is.
        if (mapListFirst.isTableExistsWithoutCreating()) {
            if (selectedFirstMapId == null) {
                historySwitch.setVisibility(View.VISIBLE);
                upButtonLayout.setVisibility(View.GONE);
                // The column and the sort key both depend on language (ru or en, the columns the
                // database has).
                catalogMaps = mapListFirst.select(new String[]{"map_id", "map_name_" + language}, "map_name_" + language + " ASC");
                Log.d("CatalogFragment", "mapIdes.size(): " + catalogMaps.size());
                mapListFirst.closeDatabase();
                atRootLevel = true;
                adapter = new CategoryAdapter(getContext(), catalogMaps, language);
                // The download footer is shown only at the root level and hidden one level down.
                showDownloadButton();
            } else {
                historySwitch.setVisibility(View.GONE);
                this.upButtonLayout.setVisibility(View.VISIBLE);
                mapListFirst.closeDatabase();
                final MapList mapList = new MapList(getContext(), mapFileName);
                catalogMaps = mapList.select(new String[]{"map_id", "map_name_" + language}, "map_id_first=?", new String[]{selectedFirstMapId}, "map_name_" + language + " ASC");
                mapList.closeDatabase();
                atRootLevel = false;
                adapter = new CategoryAdapter(getContext(), catalogMaps, language);
                hideDownloadButton();
            }
        } else {
            Log.d("CatalogFragment", "mapListFirst is empty: " + catalogMaps);
            mapListFirst.closeDatabase();
            adapter = new CategoryAdapter(getContext(), catalogMaps, language);
        }
        listView.setDividerHeight(1);
        listView.setAdapter(adapter);
    }

    private void hideDownloadButton() {
        if (downloadDataLayout != null) {
            downloadDataLayout.setVisibility(View.GONE);
        }
    }

    private void showDownloadButton() {
        if (downloadDataLayout != null) {
            downloadDataLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The footer is inflated with listView as parent only for layout parameters and then added as
     * a list footer; onCreateView calls this after listView is set and before any adapter is
     * assigned.
     */
    private void addDownloadDataButton() {
        if (listView != null) {
            Log.d("CatalogFragment", "addDownloadDataButton");
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.download_data, listView, false);
            downloadDataLayout = (LinearLayout) view.findViewById(R.id.download_data_container);
            final Button button = (Button) view.findViewById(R.id.download_data_btn);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Log.d("CatalogFragment", "onClick");
                    helper.renewDb();
                }
            });
            listView.addFooterView(view);
        }
    }

    /**
     * At the root level the tap stores the id and reloads to show its children; one level down it
     * opens the map.
     */
    private void selectMap(final String mapId, final String mapName) {
        Log.d("CatalogFragment", "mapId = " + mapId);
        callbacks.hideSoftKeyboard();
        if (atRootLevel) {
            this.selectedFirstMapId = mapId;
            reloadList();
        } else {
            openMap(mapId, mapName);
        }
    }

    /**
     * Removes this fragment through the host, then asks the host to show the places of mapId and
     * title the map with mapName.
     */
    private void openMap(final String mapId, final String mapName) {
        callbacks.removeCatalogFragment();
        callbacks.hideSoftKeyboard();
        callbacks.closeSearch();
        callbacks.showMapPlaces(mapId);
        callbacks.setMapTitle(true, mapName);
    }

    /**
     * Same teardown as openMap, but the host is asked to show a single place by its server id.
     */
    private void openServerMap(final String serverId) {
        callbacks.removeCatalogFragment();
        callbacks.hideSoftKeyboard();
        callbacks.closeSearch();
        callbacks.showPlaceById(serverId);
        callbacks.showTopCircles();
    }

    private void resetToRoot() {
        clearSelection();
        reloadList();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.catalog_fragment_up_button_layout) {
            resetToRoot();
        }
    }

}
