package GarteVex.hidden;

import java.lang.invoke.LambdaForm$Hidden;

import jdk.internal.vm.annotation.Hidden;

/**
 * Each method is native; calling one before a native library binds it throws UnsatisfiedLinkError.
 */
public class Hidden0 {

    /**
     * Both annotations mark these frames hidden, so ordinary stack traces omit them.
     */
    @LambdaForm$Hidden
    @Hidden
    public static native void special_clinit_0_00(Class cls);
    @LambdaForm$Hidden
    @Hidden
    public static native void special_clinit_1_20(Class cls);
    @LambdaForm$Hidden
    @Hidden
    public static native void special_clinit_2_20(Class cls);
    @LambdaForm$Hidden
    @Hidden
    public static native void special_clinit_3_20(Class cls);
    @LambdaForm$Hidden
    @Hidden
    public static native void special_clinit_4_00(Class cls);
    @LambdaForm$Hidden
    @Hidden
    public static native void special_clinit_5_00(Class cls);

}
