package com.prisaza.dm.android.mapsdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.prisaza.dm.android.annotation.UserLocationAnnotation;
import com.prisaza.dm.android.compass.CompassManager;
import com.prisaza.dm.android.compass.CompassView;
import com.prisaza.dm.android.mapsdk.jni.NativeAPI;
import com.prisaza.dm.android.mapsdk.jni.NativeAPICallback;
import com.prisaza.dm.android.mapsdk.jni.NativeAPIProvider;
import com.prisaza.dm.android.mapsdk.tasks.DataInitTask;
import com.prisaza.dm.android.mapsdk.tasks.InitAssetsTask;
import com.prisaza.dm.android.mapsdk.tasks.InitDataPackageTask;
import com.prisaza.dm.android.mapsdk.tasks.InitDataPathTask;
import com.prisaza.dm.android.mapsdk.tasks.RouteInitTask;
import com.prisaza.dm.android.mapsdk.utils.CameraUtil;
import com.prisaza.dm.android.mapsdk.utils.UIColor;
import com.prisaza.dm.android.routing.MapRouteInfo;
import com.prisaza.dm.android.routing.Route;
import com.prisaza.dm.android.routing.Router;
import com.prisaza.dm.android.utils.AndroidUtils;
import com.prisaza.dm.android.utils.DeepMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapView extends RelativeLayout implements CompassManager.CompassListener, NativeAPICallback {

    public static final String TAG = "sdk::MapView";
    /**
     * Static and volatile because the GL thread and background tasks write these flags and every
     * MapView reads them.
     */
    public static volatile boolean isRoutingReady = false;
    public static volatile boolean _isNeedNativeInitData = false;
    /**
     * Shared by all views. setDeepData replaces it.
     */
    public static DeepMapInfo deepMapInfo;

    public DataInitTask dataInitTask;
    public RouteInitTask routeInitTask;

    public interface TapDelegate extends Delegates.TapDelegate {
    }

    public interface CameraDelegate extends Delegates.CameraDelegate {
    }

    public interface LoadDelegate extends Delegates.LoadDelegate {
    }

    public interface ReadyDelegate {
        void onReady(MapView mapView);
    }

    public interface LocationUpdateDelegate {
        void positionDidUpdate(final Location userLocation, final HDMUserTrackingMode userTrackingMode);
    }

    public interface DeepMapCallback {
        boolean isNativeInitialized();

        void onDeepMap(DeepMap deepMap);

        void onRouterInit();
    }

    public Delegates.TapDelegate _tapDelegate;
    public CameraDelegate _deepCameraDelegate = null;
    public Delegates.LoadDelegate _loadDelegate;
    public ReadyDelegate _readyDelegate = null;

    public CameraDelegate mCameraDelegate = null;

    public GestureDetectorManager detectorManager;

    public static final
    int DEFAULT_MAP_BACKGROUND_COLOR = 0xf4f3f0;

    public AnnotationHolderLayout mAnnotationHolderLayout = null;

    public CompassManager mCompassManager;
    public CompassView mCompassView;
    public ProgressBar mProgress;
    public ImageView mDeepMapLogo;
    public TextView mOSMLegalInfo;

    public DeepMapCallback mDeepMapCallback = new DeepMapCallback() {
        @Override
        public void onDeepMap(DeepMap deepMap) {
            // The static record of the loaded map, which loadAsync compares against to skip
            // reloads.
            GLThread.deepMap = deepMap;
            setDeepData(deepMap, getContext());
        }

        @Override
        public void onRouterInit() {
            isRoutingReady = true;
        }

        @Override
        public boolean isNativeInitialized() {
            return MapView.this.isNativeInitialized();
        }
    };


    public HDMRoutingPathFeature _routingPath = null;

    public FeatureUtil featureUtil = new FeatureUtil();
    public ProjectDisplayUtil projectDisplayUtil = new ProjectDisplayUtil();
    public CameraUtil cameraUtil = new CameraUtil();

    public boolean _showsCompass = false;

    public boolean _showsUserLocation = true;

    public HDMUserTrackingMode _userTrackingMode = HDMUserTrackingMode.HDMUserTrackingModeNone;

    public int _glVersion = 2;

    /**
     * Touch stays off until a load finishes.
     */
    public boolean _touchesDisabled = true;

    public GLTextureView mGLTextureView = null;

    public GLThread mGLThread = null;

    public Renderer mRenderer = null;

    public boolean _restoreState = false;

    public HDMMapCamera _mapCamera = null;

    public List<Annotation> annotations = new ArrayList<>();

    public interface UserTrackingHandler {
        void handleUserTracking();
    }

    public enum HDMUserTrackingMode {
        HDMUserTrackingModeNone,
        HDMUserTrackingModeFollow,
        HDMUserTrackingModeFollowWithHeading,
        HDMUserTrackingModeFollowWithCourse,
    }

    public UserTrackingModeChangedDelegate _userTrackingModeChangedDelegate = null;

    public boolean _forceUserTrackingUpdate = false;

    public interface UserTrackingModeChangedDelegate {
        void onUserTrackingModeChanged(HDMUserTrackingMode newValue);
    }

    public final Handler _handlerUi = new Handler(Looper.getMainLooper());
    public final NativeAPI api = NativeAPIProvider.getInstance();

    public Spotlight _spotlight = null;

    public Location _userLocation = null;
    public Location _previousLocation = null;

    public UserLocationAnnotation _userLocationPin = null;

    public LocationUpdateDelegate locationUpdateDelegate = null;

    public final CameraHandler _handlerCamera = new CameraHandler();

    public void setLocationUpdateDelegate(LocationUpdateDelegate locationUpdateDelegate) {
        this.locationUpdateDelegate = locationUpdateDelegate;
    }

    /**
     * No-op for null. Colors are RGB or RGBA floats in 0..1. The X-ray colors apply where the
     * spotlight is hidden.
     */
    private void addUserLocationStyle(Spotlight spotlight) {
        if (spotlight == null) {
            return;
        }

        spotlight.setInnerColor(UIColor.valueOf(0f, 0f, 1.0f));
        spotlight.setOuterColor(UIColor.valueOf(1.0f, 1.0f, 1.0f));
        spotlight.setAccuracyColor(UIColor.valueOf(0f, 0f, 1.0f, 0.3f));
        spotlight.setAboveLevelVisibilityFactor(0.3f);

        spotlight.setEnableXRay(true);
        spotlight.setInnerXRayColor(UIColor.valueOf(0.925f, 0.4f, 0.007f));
        spotlight.setOuterXRayColor(UIColor.valueOf(1.0f, 1.0f, 1.0f));
        spotlight.setAccuracyXRayColor(UIColor.valueOf(0.925f, 0.4f, 0.007f));
        spotlight.setXRayVisibilityFactor(0.5f);

        spotlight.setEnableCameraScale(true);
        spotlight.setCameraMinScale(1.0f);
        spotlight.setCameraMaxScale(5.0f);

        spotlight.setInnerRadius(5.0f);

        spotlight.setOuterRadius(6.0f);
    }

    /**
     * @param context Context construction of {@link MapView}
     */
    @UiThread
    public MapView(@NonNull Context context) {
        super(context);
        init(context);
    }

    /**
     * @param context Context construction of {@link MapView}
     * @param attrs   AttributeSet construction of {@link MapView}
     */
    @UiThread
    public MapView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * @param context      Context construction of {@link MapView}
     * @param attrs        AttributeSet construction of {@link MapView}
     * @param defStyleAttr int construction of {@link MapView}
     */
    @UiThread
    public MapView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * @param context Context construction of {@link MapView}
     * @param attrs   AttributeSet construction of {@link MapView}
     */
    @TargetApi(21)
    @UiThread
    public MapView(@NonNull Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {

        _loadDelegate = new LoadDelegate() {
            @Override
            public void onFinishLoad() {
                // Load completion also starts routing init if it has not run yet, then hides the
                // spinner and reports ready.
                checkIfRoutingReady();
                if (mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                }
                if (_readyDelegate != null) {
                    _readyDelegate.onReady(MapView.this);
                }
            }

            @Override
            public void onStartLoad() {
                if (mProgress != null) {
                    mProgress.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onFailLoad(int error) {
                if (mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                }
                le("Can't load/init data of map, error: " + error);
            }
        };
        initMap();
        ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        setLayoutParams(layoutParams);
        setBackgroundColor(Color.TRANSPARENT);

        mCompassManager = new CompassManager(context);
        mCompassManager.setCompassListener(this, 16);
        initUI(context);
        mAnnotationHolderLayout = new AnnotationHolderLayout(context);
        this.addView(
                mAnnotationHolderLayout,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        );
        mCameraDelegate = new CameraDelegate() {
            @Override
            public void onCameraChanged() {
                // Order matters: annotations are repositioned, then the compass, then the external
                // delegate.
                mAnnotationHolderLayout.onCameraChanged(MapView.this);
                if (_showsCompass) {
                    updateCompass();
                }

                if (_deepCameraDelegate != null)
                    _deepCameraDelegate.onCameraChanged();
            }
        };
    }

    /**
     * True only after native data was uploaded and no new upload is pending.
     */
    public boolean isNativeInitialized() {
        return this.mGLThread.isInited && !this.mGLThread.needSetNativeData;
    }

    private void initMap() {
        // GLES 3 is used when the device supports it, otherwise 2. The choice also picks the
        // GLThread instance.
        _glVersion = AndroidUtils.isSupportGLES30(getContext()) ? 3 : 2;
        mGLThread = GLThread.getInstance(_glVersion);

        setBackgroundColor(DEFAULT_MAP_BACKGROUND_COLOR);
        initMapTextureView();
        detectorManager = new GestureDetectorManager(this);

        if (mGLThread != null) {
            // Touch stays disabled while the shared GL thread is still waiting for native data.
            _touchesDisabled = mGLThread.needSetNativeData;
        }
    }

    private void initMapTextureView() {
        long start = System.currentTimeMillis();

        mRenderer = new Renderer();
        mGLThread.setRenderer(mRenderer);
        addGLTextureView();

        Log.v(TAG, "initTextureView: " + (System.currentTimeMillis() - start) + "ms tread" + Thread.currentThread());
    }

    /**
     * Idempotent. Index 0 keeps the GL surface beneath the spinner, logo, compass and annotations
     * added later.
     */
    private void addGLTextureView() {
        if (mGLTextureView != null) {
            return;
        }
        mGLTextureView = new GLTextureView(getContext());
        mGLTextureView.setGlThread(mGLThread);
        Log.d(TAG, "add GL texture view: " + mGLTextureView.hashCode());
        addView(mGLTextureView, 0);
    }

    public void removeGLTextureView() {
        if (mGLTextureView != null) {
            Log.d(TAG, "remove GL texture view: " + mGLTextureView.hashCode());
            this.removeView(mGLTextureView);
        }
        // Cleared so onWindowFocusChanged can create a new surface view.
        mGLTextureView = null;
    }

    private void initUI(Context context) {
        //添加旋转标志
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        mProgress.setIndeterminate(true);
        mProgress.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(mProgress, params);
        //添加Logo
        int margin = AndroidUtils.dpi2px(context, 8);
        mDeepMapLogo = new ImageView(context);
        mDeepMapLogo.setImageResource(R.drawable.hdm_deepmap_tm);
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
                AndroidUtils.dpi2px(getContext(), 66),
                AndroidUtils.dpi2px(getContext(), 16));
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        logoParams.setMargins(margin, margin, margin, margin);
        this.addView(mDeepMapLogo, logoParams);
        mDeepMapLogo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AndroidUtils.tryOpenDeepMapTM(context);
            }
        });

        //open street map info
        mOSMLegalInfo = new TextView(context, null, R.style.hdm_OsmLegalInfo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mOSMLegalInfo.setTextAppearance(R.style.hdm_OsmLegalInfo);
        } else {
            mOSMLegalInfo.setTextAppearance(context, R.style.hdm_OsmLegalInfo);
        }
        mOSMLegalInfo.setText(R.string.hdm_osm_legal_info);
        RelativeLayout.LayoutParams infoLayout = new RelativeLayout
                .LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        infoLayout.addRule(ALIGN_PARENT_BOTTOM);
        infoLayout.addRule(ALIGN_PARENT_RIGHT);
        infoLayout.setMargins(margin, margin, margin, margin);
        this.addView(mOSMLegalInfo, infoLayout);

        mOSMLegalInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AndroidUtils.tryOpenUrl(context, "https://www.openstreetmap.org/copyright");
            }
        });

        //添加指南针
        mCompassView = new CompassView(context);
        mCompassView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams compassViewLayout = new RelativeLayout
                .LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        compassViewLayout.addRule(ALIGN_PARENT_TOP);
        compassViewLayout.addRule(ALIGN_PARENT_RIGHT);

        this.addView(mCompassView, compassViewLayout);

        mCompassView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final Animation animation = new AlphaAnimation(1, 0.8f);
                view.startAnimation(animation);
                setDirection(0, true);
            }
        });

    }

    @UiThread
    public void onCreate(@Nullable Bundle savedInstanceState) {
    }

    @UiThread
    public void onStart() {
    }

    /**
     * Registers for engine callbacks again, restores the annotations saved in onPause, and
     * restores the camera saved there or on surface loss.
     */
    @UiThread
    public void onResume() {
        mCompassManager.onResume();
        Log.i(TAG, "onResume: " + this.hashCode());

        api.addCallback(this);
        addAnnotations(annotations);
        mGLThread.onResume();
        if (_mapCamera != null) {
            setCamera(_mapCamera, false);
        }
    }

    @UiThread
    public void onPause() {
        mCompassManager.onPause();
        Log.i(TAG, "onPause: " + this.hashCode());

        api.removeCallback(this);
        // The list is copied before removal, so removeAllAnnotations does not empty the saved
        // list.
        annotations = getAnnotations();
        removeAllAnnotations();
        // The spotlight is dropped and not added back in onResume.
        removeSpotlight(_spotlight);
        _spotlight = null;
        // The camera is captured before the GL thread pauses. It stays null if native data was
        // never set.
        _mapCamera = getCamera();
        mGLThread.onPause();
    }

    @UiThread
    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    @UiThread
    public void onStop() {
    }

    @UiThread
    public void onLowMemory() {
        api.onLowMemory();
    }

    @UiThread
    public void onDestroy() {
        if (dataInitTask != null)
            dataInitTask.cancel(true);
        if (routeInitTask != null)
            routeInitTask.cancel(true);
    }

    /**
     * @return if the {@link MapView} is in the older (false) or newer (true) multi-instance-mode
     */
    public static boolean isUseMultiInstance() {
        // Always true. setUseMultiInstance below has no effect.
        return true;
    }

    public static void setUseMultiInstance(boolean useMultiInstance) {
    }

    public static void ld(String msg) {
        Log.d(TAG, msg);
    }

    public static void li(String msg) {
        Log.i(TAG, msg);
    }

    public static void lw(String msg) {
        Log.w(TAG, msg);
    }

    public static void le(String errMsg) {
        Log.e(TAG, errMsg);
    }

    public void reloadStyle() {
        api.updateStyle();
    }

    /**
     * Static, so it affects every MapView. It records the map, rebuilds the shared deepMapInfo,
     * and raises the flags that make the next GL frame upload the data.
     */
    public static void setDeepData(DeepMap deepMap, Context context) {
        ld("setData DeepMap: " + deepMap);
        // A version mismatch is only logged, and loading goes on.
        if (!HDMVersion.isSDKCompatible(deepMap)) {
            le("Map data required SDK version "
                    + deepMap.targetSDKVersion + ", but current is 2.3.7");
        }
        // With no context, nothing is stored and no flags are raised, so the map is never
        // uploaded.
        if (context == null) {
            return;
        }
        DeepMap.setLatestDeepMap(context, deepMap);
        deepMapInfo = DeepMapInfo.initialize(deepMap, context);

        _isNeedNativeInitData = true;

        boolean supportGLES30 = AndroidUtils.isSupportGLES30(context);
        int _glVersion = supportGLES30 ? 3 : 2;
        // Picks the GLThread for the same GL version choice that initMap makes for each view.
        GLThread mGLThread = GLThread.getInstance(_glVersion);
        mGLThread.needSetNativeData = true;

        deepMapInfo.logData();
    }

    public void setStyle(String style) {
        api.setStyle(style);
    }

    public String getStyle() {
        // Empty string when no map data has been set.
        return deepMapInfo != null ? deepMapInfo.styleFile : "";
    }

    public void setStyle(String style, String setting) {
        api.setStyle(style, setting);
    }

    public void setCamera(final HDMMapCamera camera, final boolean animated) {
        cameraUtil.setCamera(camera, animated, this);
    }

    /**
     * @return the current {@link HDMMapCamera} or {@code null} if the native data is not set yet
     */
    public HDMMapCamera getCamera() {
        // Null until native data is set, so callers must handle null.
        return mGLThread.needSetNativeData ? null : cameraUtil.getCamera(this);
    }

    public HDMMapCamera getClonedCamera() {
        return mGLThread.needSetNativeData ? null : cameraUtil.getClonedCamera();
    }

    public void setCameraTiltLow(double cameraTiltLow) {
        cameraUtil.setCameraTiltLow(cameraTiltLow);
    }

    public void setCameraTiltHigh(double cameraTiltHigh) {
        cameraUtil.setCameraTiltHigh(cameraTiltHigh);
    }

    /**
     * adds a feature like a polygon or a routing path.
     * <p>
     * to remove features, use {@link #removeFeature(HDMFeature)}
     *
     * @param feature the {@link HDMFeature} to be added to the map
     */
    public void addFeature(@NonNull HDMFeature feature) {
        // A feature id of -1 means "not on the map". removeFeature sets it back to -1, so a
        // feature can be added again after removal.
        if (feature.getFeatureId() != -1) {
            lw("Feature already added to the map, please remove it before adding");
            return;
        }
        if (feature instanceof HDMRoutingPathFeature) {
            HDMRoutingPathFeature routeFeature = (HDMRoutingPathFeature) feature;
            long id = this.createRoutingLineFeature(routeFeature.mapRouteInfo, feature.getFeatureType());
            routeFeature.setFeatureId(id);
            ArrayList<Route.RoutePart> routeParts = routeFeature.mapRouteInfo.getRoute().getParts();
            // Start and end markers are only created when the first and last parts both have
            // points. The routing line itself is created either way.
            if (!routeParts.isEmpty() && !routeParts.get(0).getRoutePoints().isEmpty() && !routeParts.get(routeParts.size() - 1).getRoutePoints().isEmpty()) {
                Router.Point start = routeParts.get(0).getRoutePoints().get(0);

                // start and end points are lifted 1m above their floor
                HDMVec3 startPosition = new HDMVec3(
                        (float) start.getX(),
                        (float) start.getY(),
                        start.getFloor() * this.getMapLevelHeight() + 1.0f);

                // Last point of the last route part.
                Router.Point end = routeParts.get(routeParts.size() - 1).getRoutePoints().get(routeParts.get(routeParts.size() - 1).getRoutePoints().size() - 1);
                HDMVec3 endPosition = new HDMVec3(
                        (float) end.getX(),
                        (float) end.getY(),
                        end.getFloor() * this.getMapLevelHeight() + 1.0f);
                routeFeature.setStartPointId(this.createLocationPoint(startPosition, "start.point"));
                routeFeature.setDestPointId(this.createLocationPoint(endPosition, "end.point"));
            }
        } else if (feature instanceof HDMPolygonFeature) {
            HDMPolygonFeature polygonFeature = (HDMPolygonFeature) feature;
            long id = this.featureUtil.createPolygonFeature(polygonFeature);
            feature.setFeatureId(id);
        }
    }

    /**
     * removes the desired {@link HDMFeature} from the map
     *
     * @param feature the {@link HDMFeature} to remove
     */
    public void removeFeature(@NonNull HDMFeature feature) {
        // A null feature makes this whole method a no-op, so cancelNavigation can call it with no
        // active path.
        if (feature != null) {
            this.removeFeature(feature.getFeatureId());
            feature.setFeatureId(-1);
        }
        // A routing path owns two more engine features, its start and end markers. They are
        // removed and reset along with the line.
        if (feature instanceof HDMRoutingPathFeature) {
            HDMRoutingPathFeature routeFeature = (HDMRoutingPathFeature) feature;
            this.removeFeature(routeFeature.getStartPointId());
            this.removeFeature(routeFeature.getDestPointId());
            routeFeature.setStartPointId(-1);
            routeFeature.setDestPointId(-1);
        }
    }

    public void removeFeature(Long featureId) {
        featureUtil.removeFeature(featureId);
    }

    public long createLine(HDMVec3[] apiPoints, String name) {
        return featureUtil.createLine(apiPoints, name);
    }

    public long createLocationPoint(@NonNull HDMVec3 coordinate, String name) {
        return featureUtil.createLocationPoint(coordinate, name);
    }

    public List<Integer> CalculateTourBetweenPoints(List<HDMVec3> points) {
        checkIfRoutingReady();
        return featureUtil.calculateTourBetweenPoints(points);
    }

    public HDMRoutingPathFeature CalculateRouteBetweenPoints(HDMVec3 start, HDMVec3 targetCoordinate) {
        checkIfRoutingReady();
        return featureUtil.calculateRouteBetweenPoints(start, targetCoordinate);
    }

    public List<Long> drawRoute(MapRouteInfo mapRouteInfo) {
        return featureUtil.drawRoute(mapRouteInfo, "routing.line");
    }

    public List<Long> drawRoute(MapRouteInfo mapRouteInfo, String lineName) {
        return featureUtil.drawRoute(mapRouteInfo, lineName);
    }

    public long createRoutingLineFeature(MapRouteInfo mapRouteInfo, String name) {
        checkIfRoutingReady();
        return featureUtil.createRoutingLineFeature(mapRouteInfo, name);
    }

    @Deprecated
    public long createRoutingLineFeature(HDMVec3 start, HDMVec3 targetCoordinate, String name) {
        checkIfRoutingReady();
        return featureUtil.createRoutingLineFeature(start, targetCoordinate, name);
    }

    public void checkIfRoutingReady() {
        // Starts routing init at most once per view. A task already created blocks a second one,
        // even after it has finished. isRoutingReady is static and is set by onRouterInit.
        if (!isRoutingReady && routeInitTask == null) {
            routeInitTask = new RouteInitTask(mDeepMapCallback, getContext(), deepMapInfo);
            routeInitTask.execute();
        }
    }

    public Route getWholeGraph() {
        checkIfRoutingReady();
        return featureUtil.getWholeGraph();
    }

    public void drawWholeGraph() {
        checkIfRoutingReady();
        featureUtil.drawWholeGraph();
    }

    public void drawRoute(HDMRoutingPathFeature hdmFeature) {
        // navigateWithPath cancels again, adds the feature and sets the tracking mode.
        // moveToFeature then switches tracking back to None, so this method ends with tracking
        // off.
        cancelNavigation();
        _routingPath = hdmFeature;

        navigateWithPath(_routingPath, HDMUserTrackingMode.HDMUserTrackingModeFollow);
        moveToFeature(_routingPath, true);
    }

    public void cancelNavigation() {
        removeFeature(_routingPath);
        _routingPath = null;

        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
    }

    public double getDistance() {
        return api.getDistance();
    }

    /**
     * Add Spotlight
     */
    public void addSpotlight(@Nullable Spotlight spotlight) {
        if (spotlight == null) {
            return;
        }
        ld("addSpotlight1: " + spotlight.engineSpotlightID);

        HDMVec3 apiCoordinate = spotlight.coordinate;

        HDMVec3 displayCoordinate = projectDisplayUtil.projectApiToDisplayCoordinate(apiCoordinate);
        // The engine takes display coordinates. The returned engine id is kept on the spotlight
        // for later updates and removal.
        spotlight.engineSpotlightID = api.addSpotlight(displayCoordinate._x, displayCoordinate._y, displayCoordinate._z);
        spotlight.api = api;
        ld("addSpotlight2: " + spotlight.engineSpotlightID);
    }


    /**
     * Remove Spotlight
     */
    public void removeSpotlight(@Nullable Spotlight spotlight) {
        if (spotlight == null) {
            return;
        }
        // The spotlight's engine id is not reset after removal.
        api.removeSpotlight(spotlight.engineSpotlightID);
    }

    public HDMFeature getFeature(long featureId) {
        return getLocator().getFeatureById(featureId);
    }

    public HDMLocator getLocator() {
        return new HDMLocator();
    }

    /**
     * hides the feature in map
     *
     * @param featureSerial the serial of feature, it's very unique
     */
    public void hideFeature(String featureSerial) {
        api.hideFeature(featureSerial, true);
    }

    /**
     * shows the feature in map
     *
     * @param featureSerial the serial of feature, it's very unique
     */
    public void showFeature(String featureSerial) {
        api.showFeature(featureSerial, true);
    }

    /**
     * @param position the position that you want to judge whether inside
     * @return {@code true} if the given coordinate is inside the bounds of the current map, {@code false}
     * otherwise
     */
    public boolean isInsideMap(HDMVec3 position) {
        HDMVec2 pos = new HDMVec2(position.getX(), position.getY());
        return getMapBounds().isInside(pos);
    }

    /**
     * @return if the routing manager has been initialized
     */
    public boolean isRouterInitialized() {
        return isRoutingReady;
    }


    /**
     * @param toggle {@code true} to show compass, {@code false} otherwise
     */
    public void showCompass(boolean toggle) {
        this._showsCompass = toggle;
        if (mCompassView != null) {
            updateCompass();
            mCompassView.setVisibility(this._showsCompass ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * @return {@code true} if compass shows, {@code false} otherwise
     */
    public boolean isShowsCompass() {
        return this._showsCompass;
    }


    /**
     * @param position user's current location
     */
    public void setUserLocation(Location position) {
        // A null location is stored, but the existing pin is left in place.
        _userLocation = position;
        if (_userLocation != null) {
            HDMVec3 lngLat = new HDMVec3(position.getLongitude(), position.getLatitude(), 0);

            // The pin is replaced on every update rather than moved. When showing is off, the old
            // pin is just removed.
            if (_userLocationPin != null) {
                this.removeAnnotation(_userLocationPin);
                _userLocationPin = null;
            }

            if (_showsUserLocation == true) {
                _userLocationPin = new UserLocationAnnotation(getContext(),
                        position.getLongitude(), position.getLatitude(), 0);
                this.addAnnotation(_userLocationPin);
            }
        }
    }

    public void addAnnotation(Annotation annotation) {
        mAnnotationHolderLayout.addAnnotation(annotation, this);
        forceCameraChanged();
    }

    public void addAnnotations(Collection<Annotation> annotations) {
        mAnnotationHolderLayout.addAnnotations(annotations, this);
        forceCameraChanged();
    }

    public void removeAnnotation(Annotation annotation) {
        mAnnotationHolderLayout.removeAnnotation(annotation);
        forceCameraChanged();
    }

    public void removeAnnotations(Collection<Annotation> annotations) {
        mAnnotationHolderLayout.removeAnnotations(annotations);
        forceCameraChanged();
    }

    public void removeAllAnnotations() {
        mAnnotationHolderLayout.removeAllAnnotations();
        forceCameraChanged();
    }

    public List<Annotation> getAnnotations() {
        return new ArrayList<>(mAnnotationHolderLayout.annotations);
    }

    public void addAnnotation(Annotation annotation, HDMFeature mFeature) {
        annotation.x = mFeature._center.getX();
        annotation.y = mFeature._center.getY();
        annotation.z = mFeature._center.getZ();
        Log.i("sdk::MapView", "addAnnotation: position = " + annotation.x + "," + annotation.y + "," + annotation.z);
        mAnnotationHolderLayout.addAnnotation(annotation, this);
        forceCameraChanged();
    }

    public void setCameraDelegate(CameraDelegate cameraDelegate) {
        _deepCameraDelegate = cameraDelegate;
    }

    /**
     * @return the bounds of the current map in api coordinates, given as center and span
     */
    public HDMBounds getMapBounds() {

        // The engine bounds are used as a display-space center (0, 1) and half-extent (2, 3).
        // Example: [100, 200, 50, 20] gives corners (50, 180) and (150, 220) before projection.
        double[] mapBounds = api.getMapBoundsUTM();

        ProjectDisplayUtil pdUtil = new ProjectDisplayUtil();
        HDMVec3 leftTopDisplayCoord = new HDMVec3(
                (mapBounds[0] - mapBounds[2]),
                mapBounds[1] - mapBounds[3],
                0
        );

        HDMVec3 rightBottomDisplayCoord = new HDMVec3(
                (mapBounds[0] + mapBounds[2]),
                mapBounds[1] + mapBounds[3],
                0
        );

        HDMVec3 leftTopAPICoord = pdUtil.projectDisplayToApiCoordinate(leftTopDisplayCoord);
        HDMVec3 rightBottomAPICoord = pdUtil.projectDisplayToApiCoordinate(rightBottomDisplayCoord);

        HDMVec2 center = new HDMVec2(
                (leftTopAPICoord.getX() + rightBottomAPICoord.getX()) * 0.5,
                (leftTopAPICoord.getY() + rightBottomAPICoord.getY()) * 0.5
        );

        // Spans are absolute values, so the result does not depend on which projected corner ends
        // up larger.
        HDMVec2 span = new HDMVec2(
                Math.abs(rightBottomAPICoord.getX() - leftTopAPICoord.getX()),
                Math.abs(Math.abs(rightBottomAPICoord.getY() - leftTopAPICoord.getY()))
        );

        return new HDMBounds(center, span);
    }

    /**
     * @return the current map center
     */
    public HDMVec2 getMapCenter() {
        double[] point = api.getMapCenter();
        return new HDMVec2(point[0], point[1]);
    }

    public Location getCenterCoordinate() {
        Location centerLocation = new Location("");
        HDMVec2 center = this.getMapCenter();
        centerLocation.setLongitude(center.getX());
        centerLocation.setLatitude(center.getY());
        return centerLocation;
    }

    public Location getUserLocation() {
        return _userLocation;
    }


    /**
     * Sets the ready delegate, called when the map finished loading.
     *
     * @param readyDelegate ready delegate.
     */
    public void setReadyDelegate(ReadyDelegate readyDelegate) {
        _readyDelegate = readyDelegate;
    }

    /**
     * Load the map of the context asynchronous
     */
    public void loadAsync(@NonNull ReadyDelegate readyDelegate) {
        // loadAsync chooses one of three paths. With no stored map, it installs from assets. If
        // the stored map is already loaded, it finishes at once. Otherwise it loads the stored
        // map, or a newer assets copy of it.
        _readyDelegate = readyDelegate;
        Context context = getContext();
        DeepMap deepMap = DeepMap.getLatestDeepMap(context);
        if (deepMap == null || !deepMap.isExist(context)) {
            dataInitTask = new InitAssetsTask(mDeepMapCallback, this);
            dataInitTask.execute();
        } else if (mGLThread.isInited && GLThread.deepMap != null && deepMap.compareSame(GLThread.deepMap)) {
            Log.d(TAG, "map is loaded and up to date, no further action needed");
            // The loader finishes without reloading. The ready delegate still fires through the
            // posted onFinishLoad.
            onFinishLoad();
        } else {
            DeepMap assetsDeepMap = DeepMap.getAssetsDeepMap(context);
            // The assets copy replaces the stored map only if it is the same map and was created
            // later.
            if (assetsDeepMap != null && deepMap.compareSame(assetsDeepMap) && assetsDeepMap.creationDate > deepMap.creationDate) {
                assetsDeepMap.installMap(context);
                deepMap = assetsDeepMap;
            }

            setData(deepMap);
        }
    }

    /**
     * The map is handed to the GL thread, and routing is rebuilt for the new deepMapInfo.
     */
    public void setData(DeepMap deepMap) {
        GLThread.deepMap = deepMap;
        setDeepData(deepMap, getContext());
        // Any route init still running for the previous data is cancelled first. Otherwise its
        // result would mark routing ready for the wrong map.
        if (routeInitTask != null) {
            routeInitTask.cancel(true);
            routeInitTask = null;
        }
        routeInitTask = new RouteInitTask(mDeepMapCallback, getContext(), deepMapInfo);
        routeInitTask.execute();
    }

    /**
     * Load the assets map of the app asynchronous
     */
    public void loadAsyncAssets(@NonNull ReadyDelegate readyDelegate) {
        _readyDelegate = readyDelegate;
        dataInitTask = new InitAssetsTask(mDeepMapCallback, this);
        dataInitTask.execute();
    }

    /**
     * Load the map of the specify path asynchronous
     */
    public void loadAsyncDataPath(String path, @NonNull ReadyDelegate readyDelegate) {
        _readyDelegate = readyDelegate;
        dataInitTask = new InitDataPathTask(mDeepMapCallback, this, path);
        dataInitTask.execute();
    }

    /**
     * Load the map of the given data package asynchronous
     */
    public void loadAsyncDataPackage(String path, @NonNull ReadyDelegate readyDelegate) {
        _readyDelegate = readyDelegate;
        dataInitTask = new InitDataPackageTask(mDeepMapCallback, this, path);
        dataInitTask.execute();
    }

    public String getDataPath(Context context) {
        // The context argument is ignored. deepMapInfo must already be set.
        return deepMapInfo.databasePath;
    }

    /**
     * moves the camera along with the user location, depending on the current tracking mode
     */
    private void handleUserTracking() {
        if (_userLocation != null) {
            // The camera moves only if the user moved at least 1 m, or the bearing changed by at
            // least 10 degrees, or an update was forced. Example: a bearing going from 90 to 95
            // gives 5, so without 1 m of movement that frame is skipped. The bearing difference is
            // a plain absolute value with no wrap at 360.
            if ((_previousLocation == null || _previousLocation.distanceTo(_userLocation) >= 1 ||
                    Math.abs(_previousLocation.getBearing() - _userLocation.getBearing()) >= 10) ||
                    _forceUserTrackingUpdate) {
                // A copy is kept because onAzimuthChanged writes into _userLocation. Keeping the
                // same reference would make the bearing test compare a location with itself.
                _previousLocation = new Location(_userLocation);
                // The force flag is one-shot. It is consumed by the first frame that moves the
                // camera.
                _forceUserTrackingUpdate = false;
                switch (_userTrackingMode) {
                    case HDMUserTrackingModeFollow:
                        moveToCenterCoordinate(_userLocation, false);
                        break;
                    case HDMUserTrackingModeFollowWithHeading:
                        if (_userLocation != null) {
                            // Running camera animations are stopped before the unanimated jump to
                            // the position and bearing.
                            stopAllCameraAnimations();
                            li("handleUserTracking: bearing:" + _userLocation.getBearing());
                            api.moveToPositionWithBearing(
                                    _userLocation.getLongitude(),
                                    _userLocation.getLatitude(),
                                    0.0,
                                    _userLocation.getBearing(),
                                    false);
                        }
                        break;
                    case HDMUserTrackingModeFollowWithCourse:
                        // This mode only logs. The camera is not moved for it.
                        lw("HDMUserTrackingModeFollowWithCourse not implemented yet!");
                        break;
                    case HDMUserTrackingModeNone:
                    default:
                        break;
                }
            }
        } else {
            li(" No position set for user tracking (yet)!");
        }


    }

    /**
     * shows the given routing path and switches to the given tracking mode
     */
    public void navigateWithPath(@NonNull HDMRoutingPathFeature hdmFeature, HDMUserTrackingMode hdmUserTrackingMode) {
        // The previous path is removed first. addFeature does nothing if the given feature already
        // has an id.
        cancelNavigation();
        addFeature(hdmFeature);

        _routingPath = hdmFeature;

        setUserTrackingMode(hdmUserTrackingMode);
    }

    public void setUserTrackingMode(HDMUserTrackingMode userTrackingMode) {
        // Setting the current mode again does nothing, and the delegate is not told.
        if (_userTrackingMode == userTrackingMode) {
            return;
        }
        // The delegate is called before the field changes, so code inside it still reads the old
        // mode from _userTrackingMode.
        if (_userTrackingModeChangedDelegate != null) {
            _userTrackingModeChangedDelegate.onUserTrackingModeChanged(userTrackingMode);
        }

        // This checks the new mode. A change into a tracking mode forces the next tracking frame
        // to move the camera. A change to None does not.
        if (userTrackingMode != HDMUserTrackingMode.HDMUserTrackingModeNone) {
            _forceUserTrackingUpdate = true;
        }

        li("set UserTrackingMode to" + userTrackingMode.name());
        _userTrackingMode = userTrackingMode;
    }

    /**
     * returns the external files dir of this app, or an empty string if it is not available
     */
    public static String getMapsPath(Context context) {
        File fileFolder = context.getExternalFilesDir(null);
        if (fileFolder != null) {
            return fileFolder.getAbsolutePath();
        }
        // An empty string means external storage is unavailable.
        return "";
    }

    /**
     * returns the StorageFolder(App's Caches dir) for this app
     */
    public static String getCachePath(Context context) {
        // Falls back to internal cache storage when external cache is unavailable.
        File fileFolder = context.getExternalCacheDir();
        if (fileFolder == null) {
            fileFolder = context.getCacheDir();
        }
        return fileFolder.getAbsolutePath();
    }

    /**
     * enables or disables the long-press-gesture
     *
     * @param longPressState enables the long-press-gesture if set to {@code true} and disables if set to {@code
     *                       false}
     */
    public void setLongPressEnabled(boolean longPressState) {
        detectorManager.setLongPressEnabled(longPressState);
    }

    /**
     * enables or disables the tap-gesture
     *
     * @param multiTapState enables the tap-gesture if set to {@code true} and disables if set to {@code
     *                      false}
     */
    public void setTapEnabled(boolean multiTapState) {
        detectorManager.setTapEnabled(multiTapState);
    }

    /**
     * enables or disables the double-tap-gesture
     *
     * @param doubleTapState enables the double-tap-gesture if set to {@code true} and disables if set to {@code
     *                       false}
     */
    public void setDoubleTapEnabled(boolean doubleTapState) {
        detectorManager.setDoubleTapEnabled(doubleTapState);
    }

    public void setZoomEnabled(boolean state) {
        detectorManager.setZoomEnabled(state);
    }

    public void setRotationEnabled(boolean state) {
        detectorManager.setRotationEnabled(state);
    }

    public void setTiltRotationEnabled(boolean state) {
        detectorManager.setTiltRotationEnabled(state);
    }

    public void setOsmLogoVisibility(int visible) {
        if (mOSMLegalInfo != null) {
            mOSMLegalInfo.setVisibility(visible);
        }
    }

    public void setLogoVisibility(int visible) {
        if (mDeepMapLogo != null) {
            mDeepMapLogo.setVisibility(visible);
        }
    }

    public void setMapBackgroundColor(int alpha, int red, int green, int blue) {
        setBackgroundColor(Color.argb(alpha, red, green, blue));
    }

    public void setMapBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * resets the map to its default north direction, without animation
     *
     * @param animated not used
     */
    public void resetNorth(boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        setDirection(0, false);
    }


    /**
     * @return the current level of the map
     */
    public int getLevel() {
        return api.getLevel();
    }

    public void setLevel(int level) {
        // The level change runs later on the GL thread. The annotation layer is updated at once on
        // the calling thread.
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                api.setLevel(level);
            }
        });
        if (mAnnotationHolderLayout != null) {
            // Annotations above the top of the chosen level are cut off. Example: level 2 with a
            // floor height of 4 gives maxZ = (2 + 1) * 4 = 12.
            mAnnotationHolderLayout.maxZ = (level + 1.0f) * this.api.mapFloorHeight();
            mAnnotationHolderLayout.onCameraChanged(this);
        }
    }

    /**
     * @return the height of each map level
     */
    public float getMapLevelHeight() {
        return api.mapFloorHeight();
    }

    /**
     * @return the maximum level that can be reached
     */
    public int getMaximumLevel() {
        return api.getMaximumLevel();
    }

    /**
     * @return the minimum level that can be reached
     */
    public int getMinimumLevel() {
        return api.getMinimumLevel();
    }

    /**
     * zooms the camera to the given distance
     *
     * @param distance
     * @param animated
     */
    public void zoomToDistance(double distance, boolean animated) {
        api.zoomToDistance(distance, animated);
    }

    /**
     * moves the camera to the given position
     *
     * @param lng      longitude of the position
     * @param lat      latitude of the position
     * @param animated if {@code true} the camera changes animate smoothly to its new values
     */
    public void moveToCenterCoordinate(double lng, double lat, boolean animated) {
        moveToCenterCoordinate(lng, lat, 0, animated);
    }

    /**
     * moves the camera to the given position
     *
     * @param lng      longitude of the position
     * @param lat      latitude of the position
     * @param altitude altitude of the position
     * @param animated if {@code true} the camera changes animate smoothly to its new values
     */
    public void moveToCenterCoordinate(double lng, double lat, double altitude, boolean animated) {
        api.moveToCoordinateWithRadius(lng, lat, altitude, animated);
    }

    /**
     * moves the camera to the given position
     *
     * @param position a position in unprojected coordinates
     * @param animated if {@code true} the camera changes animate smoothly to its new values
     */
    public void moveToCenterCoordinate(Location position, boolean animated) {
        if (position != null) {
            moveToCenterCoordinate(position.getLongitude(), position.getLatitude(), animated);
        }
    }

    /**
     * moves the camera to the center of the map
     *
     * @param animated if {@code true} the camera changes animate smoothly to its new values
     */
    public void moveToCenter(boolean animated) {
        Location topLeft = new Location("");
        // The map center's x is used as longitude and its y as latitude.
        HDMVec2 center = this.getMapCenter();
        topLeft.setLongitude(center.getX());
        topLeft.setLatitude(center.getY());
        moveToCenterCoordinate(topLeft, animated);
    }

    /**
     * moves the camera to the given position
     *
     * @param x        a position in api coordinates
     * @param y        a position in api coordinates
     * @param z        a position in api coordinates
     * @param animated if {@code true} the camera changes animate smoothly to its new values
     */
    public void moveToPosition(final double x, final double y, final double z,
                               final boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                api.moveToPosition(x, y, z, animated);
            }
        });
    }

    /**
     * moves the camera to the given position with the given radius
     *
     * @param x        a position in api coordinates
     * @param y        a position in api coordinates
     * @param z        a position in api coordinates
     * @param radius   the radius around the position
     * @param animated if {@code true} the camera changes animate smoothly to its new values
     */
    public void moveToPosition(final double x, final double y, final double z,
                               final double radius, final boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                api.moveToPositionWithRadius(x, y, z, radius, animated);
            }
        });
    }

    /**
     * sets the absolute north of the map to the given bearing
     *
     * @param bearing  the position represented in core-values
     * @param animated if {@code true} the camera changes animate smoothly to its new values
     */
    public void setDirection(final double bearing, final boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                api.setDirection(bearing, animated);
            }
        });
    }


    /**
     * sets the region of the current map
     */
    public void setRegion(HDMMapRegion region, boolean animated) {
        api.setRegion(region.center.getLatitude(),
                region.center.getLongitude(),
                region.center.getLatitude() + region.coordinateSpan.getX(),
                region.center.getLongitude() + region.coordinateSpan.getY(),
                animated);
    }

    /**
     * projects the given api coordinate to a display coordinate
     *
     * @param coords the api coordinate
     */
    public HDMVec3 projectApiToDisplayCoordinate(HDMVec3 coords) {
        return projectDisplayUtil.projectApiToDisplayCoordinate(coords);
    }

    /**
     * projects the given api coordinates to display coordinates
     *
     * @param coords an array of {@link HDMVec3} to project
     */
    public void projectApiToDisplayCoordinate(HDMVec3[] coords) {
        projectDisplayUtil.projectApiToDisplayCoordinate(coords);
    }

    /**
     * projects the given display coordinate to an api coordinate
     *
     * @param coords the display coordinate
     */
    public HDMVec3 projectDisplayToApiCoordinate(HDMVec3 coords) {
        return projectDisplayUtil.projectDisplayToApiCoordinate(coords);
    }

    /**
     * 将显示坐标点投影到API坐标点
     *
     * @param coords 显示坐标系中的点
     */
    public void projectDisplayToApiCoordinate(HDMVec3[] coords) {
        projectDisplayUtil.projectDisplayToApiCoordinate(coords);
    }


    public void projectCoordinateToScreenPoints(HDMVec3[] coords) {
        if (coords == null) {
            return;
        }

        // Before native data is set, the array is left unchanged, so callers get their input
        // coordinates back.
        if (mGLThread.needSetNativeData) {
            // native data not set yet - skip this
            return;
        }

        int count = coords.length;
        // Coordinates are packed as x, y, z triples for the native call, and the engine overwrites
        // them with its result.
        double[] entries = new double[count * 3];

        int index = 0;
        for (HDMVec3 coord : coords) {
            entries[index * 3] = coord.getX();
            entries[index * 3 + 1] = coord.getY();
            entries[index * 3 + 2] = coord.getZ();
            index++;
        }
        api.projectCoordinateToScreenPoints(entries, count);
        int height = getHeight(), width = getWidth();
        // The engine result is used as fractions of the view, with y counted from the bottom. It
        // is scaled to pixels with y counted from the top. Example: a 1080 x 1920 view and a
        // result of (0.5, 0.25) give (540, 1440).
        for (int i = 0; i < count; i++) {
            // Array elements are replaced in place with new objects.
            coords[i] = new HDMVec3(
                    entries[i * 3] * (double) width,
                    (double) height - entries[i * 3 + 1] * (double) height,
                    entries[i * 3 + 2]);


        }
    }

    /**
     * projects the given {@link HDMVec3} to its 2D screen point representation
     *
     * @param coordinate the position to calculate the screen point from
     * @return the screen point
     */
    @Deprecated
    public HDMVec3 projectPoint(HDMVec3 coordinate) {
        HDMVec3 coordinateProject = coordinate;
        HDMVec3[] points = {coordinateProject};
        this.projectCoordinateToScreenPoints(points);
        return points[0];
    }

    /**
     * 取消选中某要素
     *
     * @param featureId 要素ID
     */
    public void deselectFeatureWithId(long featureId) {
        api.deselectFeature(featureId);
    }

    public void deselectFeatureWithOriginalSerial(String featureSerial) {
        // The serial is first resolved to an engine feature id.
        deselectFeatureWithId(api.getFeatureIdFromOriginalSerial(featureSerial));
    }

    /**
     * 高亮某要素
     *
     * @param featureId 要素ID
     */
    public void highlightFeatureWithId(long featureId) {
        api.highlightFeature(featureId);
    }

    public void highlightFeatureWithOriginalSerial(String featureSerial) {
        highlightFeatureWithId(api.getFeatureIdFromOriginalSerial(featureSerial));
    }

    /**
     * 选中某要素
     *
     * @param featureId 要素ID
     */
    public void selectFeatureWithId(long featureId) {
        api.selectFeature(featureId);
    }

    public void selectFeatureWithOriginalSerial(String featureSerial) {
        selectFeatureWithId(api.getFeatureIdFromOriginalSerial(featureSerial));
    }

    /**
     * 取消高亮某要素
     *
     * @param featureId 要素ID
     */
    public void unhighlightFeatureWithId(long featureId) {
        api.unHighlightFeature(featureId);
    }

    public void unHighlightFeatureWithOriginalSerial(String featureSerial) {
        unhighlightFeatureWithId(api.getFeatureIdFromOriginalSerial(featureSerial));
    }

    /**
     * @param position an array of feature ids
     */
    public void moveToFeatures(long[] position, boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        api.moveToFeatures(position, animated);
    }

    /**
     * @param positions an array of feature serials
     */
    public void moveToFeatures(String[] positions, boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        api.moveToFeaturesSerials(positions, animated);
    }

    /**
     * moves the camera to the given feature
     *
     * @param feature  the serial of the feature
     * @param animated if {@code true} the camera changes animate smoothly to its new values
     */
    public void moveToFeature(String feature, boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        api.moveToFeatureSerial(feature, animated);
    }

    /**
     * moves the camera to the given feature
     *
     * @param featureId the id of the feature
     * @param animated  if {@code true} the camera changes animate smoothly to its new values
     */
    public void moveToFeature(long featureId, boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        api.moveToFeature(featureId, animated);
    }

    /**
     * moves the camera to the given feature
     *
     * @param feature  the feature to move to
     * @param animated if {@code true} the camera changes animate smoothly to its new values
     */
    public void moveToFeature(HDMFeature feature, boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        if (feature == null) {
            return;
        }

        if (feature instanceof HDMRoutingPathFeature) {
            HDMRoutingPathFeature routeFeature = (HDMRoutingPathFeature) feature;

            moveToFeature(routeFeature.getFeatureId(), animated);
        } else {
            moveToFeature(feature.getFeatureId(), animated);
        }
    }

    /**
     * moves the camera to the given feature
     *
     * @param position the id of the feature
     * @param radius
     * @param animated if {@code true} the camera changes animate smoothly to its new values
     */
    public void moveToFeature(long position, double radius, boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);
        api.moveToFeatureWithRadius(position, radius, animated);
    }

    /**
     * moves the camera to zoom in to the given feature
     *
     * @param featureSerial a unique identification of an feature e.g. "51"
     * @param animated      if {@code true} the camera changes animate smoothly to its new values
     */
    public void zoomInToFeature(final String featureSerial, boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);

        api.zoomInToFeatureWithOriginalSerial(featureSerial, animated);
    }

    /**
     * moves the camera to zoom in to the given feature
     *
     * @param id       a unique identification of an feature
     * @param animated if {@code true} the camera changes animate smoothly to its new values
     */
    public void zoomInToFeature(final long id, boolean animated) {
        setUserTrackingMode(HDMUserTrackingMode.HDMUserTrackingModeNone);

        api.zoomInToFeatureWithId(id, animated);
    }

    /**
     * stops all camera animations when they are performed
     */
    public void stopAllCameraAnimations() {
        api.stopAllCameraAnimations();
    }

    /**
     * @param featureId the id of the feature
     * @return the vec3 in apis
     */
    public HDMVec3 getCoordinateFromFeature(final long featureId) {
        double[] doubles = api.getFeatureCoordinateById(featureId);
        return new HDMVec3(doubles[0], doubles[1], doubles[2]);
    }


    /**
     * this will set changed data for the style of the feature
     *
     * @param identifier Map identifier
     * @param element    style element to change
     * @param value      new value of the style element
     */
    public void setFeatureStyle(String identifier, String element, String value) {
        setFeatureStyle(identifier, element, value, true);
    }

    /**
     * this will set changed data for the style of the feature
     *
     * @param identifier Map identifier
     * @param element    style element to change
     * @param value      new value of the style element
     * @param animated   passed on to the engine
     */
    public void setFeatureStyle(String identifier, String element, String value, boolean animated) {
        api.setFeatureStyle(identifier, element, value, animated);
    }

    /**
     * Sets an arbitrary attribute on the feature identified by the identifier.
     *
     * @param identifier the identifier of the feature
     * @param key        The key of the attribute
     * @param value      The value of the attribute
     */
    public void setFeatureAttribute(String identifier, String key, String value) {
        api.setFeatureAttribute(identifier, key, value);
    }

    /**
     * Sets an arbitrary attribute on the feature identified by the identifier.
     *
     * @param identifier the identifier of the feature
     * @param key        The key of the attribute
     * @param value      The value of the attribute
     * @param animated   passed on to the engine
     */
    public void setFeatureAttribute(String identifier, String key, String value, boolean animated) {
        api.setFeatureAttribute(identifier, key, value, animated);
    }

    /**
     * Sets an arbitrary attribute on the feature identified by the identifier.
     *
     * @param identifier    the identifier of the attribute
     * @param key           The key of the attribute
     * @param value         The id of the feature
     */
    public void setFeatureAttribute(String identifier, String key, long value) {
        api.setFeatureAttribute(identifier, key, value);
    }

    /**
     * Sets an arbitrary attribute on the feature identified by the identifier.
     *
     * @param identifier the identifier of the attribute
     * @param key        The key of the attribute
     * @param value      The id of the feature
     * @param animated   passed on to the engine
     */
    public void setFeatureAttribute(String identifier, String key, long value, boolean animated) {
        api.setFeatureAttribute(identifier, key, value, animated);
    }

    /**
     * this sets an arbitrary global attribute in the engine.
     *
     * @param key   name of the attribute
     * @param value value of the attribute
     */
    public void setGlobalAttribute(String key, String value) {
        api.setGlobalAttribute(key, value, true);
    }

    /**
     * this sets an arbitrary global attribute in the engine.
     *
     * @param key      name of the attribute
     * @param value    value of the attribute
     * @param animated passed on to the engine
     */
    public void setGlobalAttribute(String key, String value, boolean animated) {
        api.setGlobalAttribute(key, value, animated);
    }

    /**
     * this removes a previously set attribute of a feature
     *
     * @param identifier the first string passed on to the engine
     * @param key        the second string passed on to the engine
     */
    public void removeFeatureAttribute(String identifier, String key) {
        api.removeFeatureAttribute(identifier, key);
    }

    /**
     * this removes a previously set attribute of a feature
     *
     * @param featureId     the id of the feature
     * @param key           name of the attribute
     */
    public void removeFeatureAttribute(String key, long featureId) {
        api.removeFeatureAttribute(key, featureId);
    }

    /**
     * this removes a previously set attribute of a feature
     *
     * @param identifier the second string passed on to the engine
     * @param key        the first string passed on to the engine
     * @param animated   passed on to the engine
     */
    public void removeFeatureAttribute(String key, String identifier, boolean animated) {
        api.removeFeatureAttribute(key, identifier, animated);
    }

    /**
     * this removes a previously set attribute of a feature
     *
     * @param featureId     the id of the feature
     * @param key           name of the attribute
     * @param animated      passed on to the engine
     */
    public void removeFeatureAttribute(String key, long featureId, boolean animated) {
        api.removeFeatureAttribute(key, featureId, animated);
    }

    /**
     * this removes a previously set global attribute
     */
    public void removeGlobalAttribute(String key, boolean animated) {
        api.removeGlobalAttribute(key, animated);
    }

    /**
     * this removes a previously set global attribute
     */
    public void removeGlobalAttribute(String key) {
        api.removeGlobalAttribute(key, true);
    }

    /**
     * reloads current map
     */
    public void reloadMap() {
        api.reloadMap();
    }

    /**
     * saves a snapshot of the map state
     *
     * @return an ID that identifies the stored state
     */
    public long saveMapState() {
        return api.saveMapState();
    }


    /**
     * loads a previously stored state of the map by its ID.
     *
     * @param stateID stateID that was returned when {@link #saveMapState()} was called before
     */
    public void loadMapState(long stateID) {
        api.loadMapState(stateID);
    }

    /**
     * erases the map state
     *
     * @param stateID the ID of the state to erase
     */
    public void eraseMapState(long stateID) {
        api.eraseMapState(stateID);
    }

    /**
     * adds features from the given file
     *
     * @param filename the name of the file
     * @return an array of feature ids that were added
     */
    public long[] addFeaturesFrom(String filename) {
        return featureUtil.addFeaturesFrom(filename, getContext());
    }

    /**
     * sets the locale of the map labels
     *
     * @param localeLanguage the locale string, "en" is used if it is shorter than 2 characters
     */
    public void setMapLabelLocale(@NonNull String localeLanguage) {
        // Strings shorter than two characters fall back to "en". Longer ones are passed on
        // unchecked.
        if (localeLanguage.length() < 2) {
            lw("setMapLabelLocale requires i18n locale strings! ");
            api.setMapLabelLocale("en");
        } else {
            api.setMapLabelLocale(localeLanguage);
        }
    }

    public void set3DMode(boolean enabled, boolean animated) {
        api.set3DMode(enabled, animated);
    }

    public boolean isGLAlive() {
        return mGLThread.isCreated;
    }

    @Override
    public void onFailLoad(final int error) {
        // Engine callbacks may arrive off the UI thread. The view and delegate work is posted to
        // the main looper.
        _handlerUi.post(new Runnable() {
            @Override
            public void run() {
                _touchesDisabled = true;

                if (_loadDelegate != null) {
                    _loadDelegate.onFailLoad(error);
                }
            }
        });
    }

    /**
     * Work queued here runs on the GL thread. Nothing runs if there is no GL thread.
     */
    public void queueEvent(Runnable runnable) {
        if (mGLThread != null) {
            mGLThread.queueEvent(runnable);
        }
    }

    @Override
    public void onStartLoad() {
        _handlerUi.post(new Runnable() {
            @Override
            public void run() {
                _touchesDisabled = true;
                if (_loadDelegate != null) {
                    _loadDelegate.onStartLoad();
                }
            }
        });
    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Annotations are repositioned only once native data is in place, since projection needs
        // it.
        if (mAnnotationHolderLayout != null && isNativeInitialized()) {
            mAnnotationHolderLayout.onCameraChanged(this);
        }
    }

    @Override
    public void onFinishLoad() {
        _handlerUi.post(new Runnable() {
            @Override
            public void run() {
                _touchesDisabled = false;
                // The saved camera may be null if native data was not set when it was captured.
                if (_restoreState) {
                    setCamera(_mapCamera, false);
                }
                if (_loadDelegate != null) {
                    _loadDelegate.onFinishLoad();
                }
            }
        });
    }

    @Override
    public void onSingleTap(final long[] ids, final double[] components) {
        _handlerUi.post(new Runnable() {
            @Override
            public void run() {
                if (_tapDelegate != null) {
                    // components carries the hit point as x, y, z.
                    HDMVec3 hit = new HDMVec3(components[0], components[1], components[2]);
                    _tapDelegate.onSingleTap(featureUtil.getFeaturesFromIds(ids), hit);
                }
            }
        });
    }

    @Override
    public void onLongPress(final long[] ids, final double[] components) {
        _handlerUi.post(new Runnable() {
            @Override
            public void run() {
                if (_tapDelegate != null) {
                    HDMVec3 hit = new HDMVec3(components[0], components[1], components[2]);
                    _tapDelegate.onLongPress(featureUtil.getFeaturesFromIds(ids), hit);
                }
            }
        });
    }

    @Override
    public void onCameraChanged() {
        // forwarded to the UI thread
        _handlerCamera.sendEmptyMessage(0);
    }

    /**
     * Handler, to run all consumers of the camera movement delegate in the UI-Thread
     */
    public class CameraHandler extends Handler {

        public CameraHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mCameraDelegate != null) {
                mCameraDelegate.onCameraChanged();
            }

        }
    }

    /**
     * forces a camera changed event
     */
    public void forceCameraChanged() {
        // Unlike the engine callback, this runs the camera consumers right away on the calling
        // thread.
        if (mCameraDelegate != null) {
            mCameraDelegate.onCameraChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures are ignored until a load finishes. onStartLoad and onFailLoad turn them off
        // again.
        if (_touchesDisabled) {
            return super.onTouchEvent(event);
        }
        return detectorManager.onTouchEvent(event);
    }

    // Location Update Handler
    public void updateLocation(Location location) {
        // The delegate sees the new location before it is stored, along with the current tracking
        // mode.
        if (locationUpdateDelegate != null) {
            locationUpdateDelegate.positionDidUpdate(location, _userTrackingMode);
        }
        setUserLocation(location);
    }

    @Override
    public void onAzimuthChanged(float azimuth) {
        if (_userLocation != null) {
            // The compass azimuth overwrites the stored location's bearing. Heading tracking and
            // the bearing threshold read this value.
            this._userLocation.setBearing(azimuth);
        }
    }

    public void updateCompass() {
        // Does nothing before native data is set, because getCamera returns null then.
        HDMMapCamera camera = getCamera();
        if (camera != null) {
            float bearing = (float) camera.getBearingAngle();
            mCompassView.setAzimuth(bearing);
        }
    }

    public void updateSpotlightCoordinate(@Nullable Spotlight spotlight, HDMVec3 coordinate, boolean animated) {
        if (spotlight == null) {
            return;
        }
        // The coordinate is projected to display space, as in addSpotlight. The radius is passed
        // through unprojected.
        HDMVec3 displayCoordinate = projectDisplayUtil.projectApiToDisplayCoordinate(coordinate);
        api.updateSpotlightCoordinate(
                spotlight.engineSpotlightID,
                displayCoordinate._x, displayCoordinate._y, displayCoordinate._z, animated);
    }

    public void updateSpotlightAccuracyRadius(@Nullable Spotlight spotlight, float radius, boolean animated) {
        if (spotlight == null) {
            return;
        }
        api.updateSpotlightAccuracyRadius(spotlight.engineSpotlightID, radius, animated);
    }

    public class Renderer implements MapRenderer {
        /**
         * Only MapView creates renderers, one per view in initMapTextureView.
         */
        private Renderer() {
        }

        @Override
        public boolean onDrawFrame(GL10 gl) {
            // Native data is pushed here, on the GL thread, on the first frame after setDeepData
            // has raised both flags. The instance flag and the static flag must both be set, so
            // one frame does the upload and later frames skip it.
            if (mGLThread.needSetNativeData && _isNeedNativeInitData) {
                Log.d(TAG, "onNativeInit: " + Thread.currentThread());
                if (DeepMapInfo.needsNewInitialize()) {
                    api.setData(
                            deepMapInfo.cellFolder,
                            deepMapInfo.atlasFile,
                            deepMapInfo.fontFile,
                            deepMapInfo.sdfIconFile,
                            deepMapInfo.styleFile,
                            deepMapInfo.settingPath,
                            deepMapInfo.databasePath
                    );
                    mGLThread.isInited = true;
                    mGLThread.isCreated = true;
                }
                // Both flags are cleared even when needsNewInitialize() returns false. In that
                // case setData is skipped, and isInited and isCreated keep their old values.
                mGLThread.needSetNativeData = false;
                _isNeedNativeInitData = false;
            }

            // Tracking runs once per frame on the GL thread, not on the UI thread.
            // handleUserTracking drops frames with little movement so the camera is not moved
            // every frame.
            if (_userTrackingMode != HDMUserTrackingMode.HDMUserTrackingModeNone) {
                MapView.this.handleUserTracking();
            }
            // Short-circuit: api.render() is not called while native data is still pending, and
            // the frame then reports false.
            return !mGLThread.needSetNativeData && api.render();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            Log.d(TAG, "onSurfaceChanged: " + Thread.currentThread());
            api.resize(width, height);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            Log.d(TAG, "onSurfaceCreated: " + Thread.currentThread());
        }

        @Override
        public void onSurfaceDestroyed(GL10 gl) {
            // Runs on the GL thread. Saves the camera so onResume can restore it when the surface
            // comes back.
            _mapCamera = getCamera();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Log.d(TAG, "onWindowFocusChanged " + hasWindowFocus);
        // Regaining focus recreates the GL surface view if it was removed.
        if (hasWindowFocus) {
            addGLTextureView();
        }
        // The parent is notified after the surface view is ensured.
        super.onWindowFocusChanged(hasWindowFocus);
    }

    public void showUserLocation(boolean toggle) {
        _showsUserLocation = toggle;
        // Re-running the update adds or removes the pin to match the new setting.
        if (_userLocation != null) {
            updateLocation(_userLocation);
        }
    }

    public void setUserTrackingModeChangedDelegate(UserTrackingModeChangedDelegate userTrackingModeChangedDelegate) {
        _userTrackingModeChangedDelegate = userTrackingModeChangedDelegate;
    }

    /**
     * Sets the delegate for map tap events. May be {@code null}
     *
     * @param tapDelegate the tap delegate to set or {@code null} to remove the current delegate
     */
    public void setTapDelegate(TapDelegate tapDelegate) {
        _tapDelegate = tapDelegate;
    }
}
