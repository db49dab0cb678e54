package androidx.databinding;

/**
 * What the data-binding compiler generates into the app for the runtime's mappers: with no
 * instance binding adapters in the SDK, it has no members.
 */
public interface DataBindingComponent {
}
