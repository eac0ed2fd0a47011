package org.talvavan.layerpainthd;

/**
 * What a touch-down on the UI asks MainView to do afterwards. FloatingUndo sets the flags when its
 * undo or redo cell is hit; both start false.
 */
public class UIEvent {
	public boolean onUndo = false;
	public boolean onRedo = false;
}
