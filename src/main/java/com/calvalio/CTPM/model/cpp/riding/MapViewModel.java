package com.calvalio.CTPM.model.cpp.riding;

public class MapViewModel {
    public PolylineViewModel[] polylines;
    public boolean visible;
    public String label;
    // Read by the riding screen; the engine's constructor leaves them unset.
    public boolean grayed;
    public String imageUrl;

    /**
     * visible takes the screenshotMode flag and label takes the debug label.
     */
    public MapViewModel(PolylineViewModel[] polylines, boolean screenshotMode, String debugLabel) {
        this.polylines = polylines;
        this.visible = screenshotMode;
        this.label = debugLabel;
    }
}
