/*
 * Resolutions for one sync difference: copy either way, delete one side, skip, or unset.
 */
package net.sytenex.app.core

enum class SyncAction {
    Push,
    Pull,
    DeleteLocal,
    DeleteRemote,
    Ignore,
    NoneSelect
}
