package net.sytenex.app.pages.resources

/** Lambda par défaut pour `items` : renvoie toujours null */
val processKeyFactory = { _: Any? -> null }
