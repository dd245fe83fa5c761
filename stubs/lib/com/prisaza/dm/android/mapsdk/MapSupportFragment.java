/* Stand-in for the indoor-map SDK's fragment that hosts one MapView and passes its life cycle on. */
package com.prisaza.dm.android.mapsdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class MapSupportFragment extends Fragment {
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        mapView.onCreate(savedInstanceState);
        return mapView;
    }

    public MapView getMapView() { return mapView; }

    public void loadMapFromDataPackage(String path, MapView.ReadyDelegate readyDelegate) {
        if (mapView != null) mapView.loadAsyncDataPackage(path, readyDelegate);
    }

    public void loadMapFromDataPath(String path, MapView.ReadyDelegate readyDelegate) {
        if (mapView != null) mapView.loadAsyncDataPath(path, readyDelegate);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) mapView.onLowMemory();
    }
}
