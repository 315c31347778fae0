package app.overlay;

import android.app.PendingIntent;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import androidx.core.app.NotificationCompat;

/** Consumer that either stores a PendingIntent or forwards map entries to a BiConsumer. */
public final class ForwardingConsumer<T> implements Consumer<T> {
	public final int kind;
	public final Object target;

	public ForwardingConsumer(Object target, int kind) { this.kind = kind; this.target = target; }

	@SuppressWarnings("unchecked")
	@Override
	public final void accept(T value) {
		// When kind is 0, target must be a notification builder and the values must be
		// PendingIntents, which become its content intent.
		// Any other kind expects Map.Entry values and a BiConsumer target, and a mismatch throws
		// ClassCastException.
		if (kind == 0) {
			((NotificationCompat.Builder)target).setContentIntent((PendingIntent)value);
		} else {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>)value;
			((BiConsumer<Object, Object>)target).accept(entry.getKey(), entry.getValue());
		}
	}
}
