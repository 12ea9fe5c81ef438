package net.sytenex.app.pages.resources

/** Default lambda for `items`: always returns null */
val processKeyFactory = { _: Any? -> null }
