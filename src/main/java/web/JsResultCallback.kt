/*
 * Gives JsCallback a second name in the web package; both refer to the same class.
 */
package web

typealias JsResultCallback = com.melnovio.client.JsCallback
