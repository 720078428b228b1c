/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package ikernel;

public class NeuralProxy {

}
