package software.bernie.geckolib3.core.processor;

import java.util.ArrayList;
import java.util.List;

import software.bernie.geckolib3.animation.AnimationTickManager;
import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.shadowed.eliotlash.molang.MolangParser;

/**
 * Poses a model's bones by an animatable's controllers.
 */
public class AnimationProcessor<T extends IAnimatable> {
    private final List<IBone> modelRendererList = new ArrayList<>();
    private final MolangParser parser;

    /**
     * @param parser the parser the model's animations were read with, so that query.anim_time set
     *               here reaches their Molang values
     */
    public AnimationProcessor(MolangParser parser) {
        this.parser = parser;
    }

    public void registerModelRenderer(IBone bone) {
        modelRendererList.add(bone);
    }

    public List<IBone> getModelRendererList() {
        return modelRendererList;
    }

    /**
     * Has the data's tick advanced by AnimationTickManager from now on, puts every bone back to
     * its rest pose, then runs each controller at the data's tick.
     */
    public void process(AnimationData data) {
        AnimationTickManager.getInstance().track(data);
        for (IBone bone : modelRendererList) {
            bone.resetToRestPose();
        }
        for (AnimationController<?> controller : data.getAnimationControllers().values()) {
            controller.process(data.tick, modelRendererList, parser);
        }
    }
}
