package ae.mivotro.idreesabkarMp3;

import android.content.Context;

/**
 * Names the app's sections (the items of the main screen): a section's id is the string resource
 * of its title, "<Section>_activity_title".
 */
public class ItemIdHelper {

    /**
     * The id of the section whose list screen is className (a full class name); 0 when the app has
     * no such section.
     */
    public static int getItemId(Context context, String className) {
        String section = className.substring(className.lastIndexOf('.') + 1);
        return context.getResources().getIdentifier(section + "_activity_title", "string", context.getPackageName());
    }

    public static String getItemName(Context context, int itemId) {
        return context.getString(itemId);
    }
}
