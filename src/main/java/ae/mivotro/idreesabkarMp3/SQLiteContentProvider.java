/*
 * Abstract ContentProvider base that holds only a per-thread Boolean flag. Concrete subclasses
 * must supply every provider method.
 */
package ae.mivotro.idreesabkarMp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> transactionFlag =
			new ThreadLocal<Boolean>();

}
