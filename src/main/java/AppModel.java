/**
 * Holds no state or behaviour; AppController takes an instance but never reads it.
 */
final class AppModel {
}
