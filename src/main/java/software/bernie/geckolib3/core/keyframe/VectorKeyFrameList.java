package software.bernie.geckolib3.core.keyframe;

import java.util.ArrayList;
import java.util.List;

/**
 * The keyframes of one channel, one list per axis. The three lists have the same keys and lengths.
 */
public class VectorKeyFrameList<T extends KeyFrame> {
    public List<T> xKeyFrames;
    public List<T> yKeyFrames;
    public List<T> zKeyFrames;

    public VectorKeyFrameList() {
        this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    public VectorKeyFrameList(List<T> xKeyFrames, List<T> yKeyFrames, List<T> zKeyFrames) {
        this.xKeyFrames = xKeyFrames;
        this.yKeyFrames = yKeyFrames;
        this.zKeyFrames = zKeyFrames;
    }
}
