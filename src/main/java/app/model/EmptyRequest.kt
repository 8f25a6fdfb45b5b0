/*
 * An ApiRequest subclass that adds no fields or methods.
 */
package app.model

import com.dorrotia.controlapp.api.ApiRequest

class EmptyRequest : ApiRequest() {
}
