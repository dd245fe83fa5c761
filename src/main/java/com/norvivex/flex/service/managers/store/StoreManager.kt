/*
 * Exposes the app's Cupboard database compartment as a service manager; the value is nullable, so
 * callers must handle a store that is not open.
 */
package com.norvivex.flex.service.managers.store

import com.norvivex.flex.service.managers.IServiceManager

import nl.qbusict.cupboard.DatabaseCompartment

/**
 * The Interface [StoreManager].
 */
interface StoreManager : IServiceManager {

    val store: DatabaseCompartment?
}
