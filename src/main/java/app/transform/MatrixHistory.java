package app.transform;

import java.util.ArrayList;
import java.util.List;

/**
 * Matrix history settings: starts disabled, with undo depth 10, capacity 1000 and an empty list.
 */
public class MatrixHistory {
    private List<AffineMatrix> matrices;
    private int capacity;
    private boolean enabled;
    private int undoDepth;

    public MatrixHistory() {
        enabled = false;
        undoDepth = 10;
        capacity = 1000;
        matrices = new ArrayList<AffineMatrix>();


    }

    public void setUndoDepth(int i) {
        undoDepth = i;
    }

    public int getUndoDepth() {
        return undoDepth;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }


    public boolean isEnabled() {
        return enabled;
    }

    public int getCapacity() {
        return capacity;
    }

    /**
     * Returns the live list, so changes made by callers alter this history.
     */
    public List<AffineMatrix> getMatrices() {
        return matrices;
    }

    public void setCapacity(int i) {
        this.capacity=i;
    }
}
