/* Stand-in for the indoor-map SDK's task that reads the map's routing graph (routing.txt) and hands it to the Router. */
package com.prisaza.dm.android.mapsdk.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.prisaza.dm.android.mapsdk.DeepMapInfo;
import com.prisaza.dm.android.mapsdk.MapView;
import com.prisaza.dm.android.routing.Router;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RouteInitTask extends AsyncTask<Void, Void, Boolean> {
    private final MapView.DeepMapCallback callback;
    private final DeepMapInfo info;

    public RouteInitTask(MapView.DeepMapCallback callback, Context context, DeepMapInfo info) {
        this.callback = callback;
        this.info = info;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (info == null) return false;
        List<Router.Point> points = new ArrayList<>();
        List<Router.Edge> edges = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new FileReader(info.databasePath))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("p")) {
                    points.add(new Router.Point(Double.parseDouble(f[1]), Double.parseDouble(f[2]), Integer.parseInt(f[3])));
                } else if (f[0].equals("e")) {
                    int a = Integer.parseInt(f[1]), b = Integer.parseInt(f[2]);
                    if (a >= points.size() || b >= points.size()) return false;
                    edges.add(new Router.Edge(a, b, -1, f.length > 3 ? Integer.parseInt(f[3]) : Router.Edge.TYPE_WALK));
                }
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        Router.setGraph(points, edges);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (ok && !isCancelled()) callback.onRouterInit();
    }
}
