package software.bernie.geckolib3.core;

/**
 * Marks an object (an entity, a tile entity...) whose model is animated by controllers.
 */
public interface IAnimatable {
}
