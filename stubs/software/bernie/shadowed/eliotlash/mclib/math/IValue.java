// Stand-in for the Molang library: a value that is computed each time it is read.
package software.bernie.shadowed.eliotlash.mclib.math;

public interface IValue {
    double get();
}
