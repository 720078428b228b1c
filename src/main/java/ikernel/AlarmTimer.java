/*
 * Declares a class whose only member is a private IKernelApp reference.
 */
package ikernel;

public class AlarmTimer  {

    private IKernelApp iKernelApp;

}
