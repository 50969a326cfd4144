/**
 * Exposes one shared constant, DEFAULT, a three-element int array.
 */
interface Bounds
{
    int[] DEFAULT = { 
        0, 0, 70
    };
}
