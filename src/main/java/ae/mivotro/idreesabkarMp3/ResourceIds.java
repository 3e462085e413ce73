package ae.mivotro.idreesabkarMp3;

/**
 * Resource ids the code reads by these names.
 */
final class ResourceIds {

    static final class Styleable {
        /** Index 0: the scrim (insetForeground). */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
