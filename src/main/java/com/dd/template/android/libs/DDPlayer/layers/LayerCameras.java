/*
 * A player layer that lists a stream's cameras as a row of tappable labels. setStream builds the
 * SimpleCamera list and one TextView per camera, in the same order, then selects the first camera.
 * selectCamera relies on that shared order: the camera at index i is paired with the container
 * child at index i, which it recolours white if selected and grey otherwise. It then notifies the
 * listener. The list, the selection, the stream and the listener are shared state that reset()
 * clears together.
 */
package com.dd.template.android.libs.DDPlayer.layers;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.template.android.R;
import com.dd.template.android.helpers.DDUtilities;
import com.dd.template.android.libs.shared.DDLayer;
import com.dradevik.carnage.android.models.CameraModel;
import com.dradevik.carnage.android.models.StreamMediaModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class LayerCameras extends DDLayer {
    public LayerCameras(Activity ctx, String key) {
        super(ctx, key, R.layout.player_layer_cameras);
    }

    private ArrayList<SimpleCamera> _cameras;
    private SimpleCamera _selectedCamera;
    private StreamMediaModel _stream;
    private OnSelectCameraListener _listener;

    public void setStream(final Activity ctx, StreamMediaModel stream) {
        if (stream != null) {
            // A null stream is ignored. A stream whose id matches the current one leaves the list,
            // the views and the selection untouched, so repeated calls do not re-fire the
            // selection callback.
            boolean isDuplicate = (_stream != null && stream.getId().matches(_stream.getId()));
            if (!isDuplicate) {
                _stream = stream;
                _cameras = new ArrayList<SimpleCamera>();
                // Entry 0 always describes the stream's own camera, followed by one entry for each
                // CameraModel. The list is therefore never empty, and get(0) below is valid.
                _cameras.add(new SimpleCamera(stream.getCameraName(), stream.getOrigin(), stream.getProjection()));
                for (CameraModel c : stream.getCameras()) _cameras.add(new SimpleCamera(c.getName(), c.getOrigin(), c.getProjection()));

                getCamerasContainerView().removeAllViews();
                for (SimpleCamera c : _cameras) {
                    TextView tv = generateCameraView(ctx, c);
                    getCamerasContainerView().addView(tv);
                }

                // This selection goes through selectCamera, so a listener that is already set is
                // notified on every new stream.
                selectCamera(ctx, _cameras.get(0));
            }
        }
    }

    private Button getDoneButtonView() {
        return (Button)getView().findViewById(R.id.btnPlayerLayerCamerasDone);
    }

    public void setDoneButtonClickListener(View.OnClickListener listener) {
        getDoneButtonView().setOnClickListener(listener);
    }

    private LinearLayout getCamerasContainerView() {
        return (LinearLayout)getView().findViewById(R.id.llPlayerLayerCamerasContainer);
    }

    private TextView generateCameraView(final Activity ctx, final SimpleCamera camera) {
        TextView tv = new TextView(ctx);
        tv.setText(camera.getName());

        // Weight 1 gives each label an equal share of the container's spare space.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = 1.0f;

        tv.setLayoutParams(lp);
        final int padding = (int)DDUtilities.Math.pxFromDp(5.0f);
        tv.setPadding(padding, padding, padding, padding);
        tv.setGravity(Gravity.CENTER);

        tv.setTextColor(Color.GRAY);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCamera(ctx, camera);
            }
        });

        return tv;
    }

    /**
     * This expects _cameras to have been filled by setStream or reset. The camera passed in is
     * compared by its generated id, so a camera from an earlier stream matches no label, and every
     * label turns grey.
     */
    public void selectCamera(Activity ctx, SimpleCamera camera) {
        _selectedCamera = camera;
        for (int i = 0; i < _cameras.size(); i++) {
            SimpleCamera c = _cameras.get(i);
            boolean isSelected = _selectedCamera.equals(c);
            TextView tv = (TextView)getCamerasContainerView().getChildAt(i);
            // The null check covers index mismatches, for example when the container holds fewer
            // children than the list.
            if (tv != null) tv.setTextColor(isSelected ? Color.WHITE : Color.GRAY);
        }
        if (_listener != null) _listener.onCameraSelected(camera);
    }

    public void setOnSelectCameraListener(OnSelectCameraListener listener) {
        _listener = listener;
    }

    public SimpleCamera getSelectedCamera() {
        return _selectedCamera;
    }

    /**
     * The listener is cleared too, so callers must set it again after a reset. Because _stream
     * becomes null, the next setStream always rebuilds, even for the same stream.
     */
    public void reset() {
        _cameras = new ArrayList<SimpleCamera>();
        _selectedCamera = null;
        _stream = null;
        _listener = null;
        getCamerasContainerView().removeAllViews();
    }

    public static abstract class OnSelectCameraListener {
        public abstract void onCameraSelected(SimpleCamera camera);
    }

    /**
     * Each instance gets a fresh random UUID, so two cameras with identical name, origin and
     * projection are still unequal. Rebuilding the list produces cameras that differ from the
     * previous ones.
     */
    public class SimpleCamera implements Serializable {
        private String _id;
        private String _name;
        private String _origin;
        private String _projection;

        public SimpleCamera(String name, String origin, String projection) {
            _id = UUID.randomUUID().toString();
            _name = name;
            _origin = origin;
            _projection = projection;
        }

        public String getId() {
            return _id;
        }

        public String getName() {
            return _name;
        }

        public String getOrigin() {
            return _origin;
        }

        public String getProjection() {
            return _projection;
        }

        @Override
        public boolean equals(Object o) {
            // Equality depends only on the generated id. Any non-SimpleCamera object, including
            // null, compares as unequal.
            return o instanceof SimpleCamera ? ((SimpleCamera)o)._id.matches(_id) : false;
        }
    }
}
