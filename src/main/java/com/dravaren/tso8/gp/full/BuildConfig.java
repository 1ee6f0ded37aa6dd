package com.dravaren.tso8.gp.full;

import com.dravaren.featurepack.firebase.Firebase;
import com.dravaren.featurepack.google.GooglePlay;
import com.dravaren.featurepack.sparkpromo.SparkPromo;
import com.dravaren.module.IActivityModule;
import com.dravaren.spark.kernel.Kernel;

/**
 * Build configuration of the game activity: its modules, in dispatch order, and the native
 * libraries that it loads.
 */
public final class BuildConfig {
    public static final IActivityModule[] MODULES = new IActivityModule[] {
        new Kernel(),
        new GooglePlay(),
        new Firebase(),
        new SparkPromo()
    };

    public static final String[] NATIVE_LIBRARIES = new String[] { "spark_engine" };
}
