/*
 * Rejection kind for ambient pictures, fixing its AMBIENT_CAMERA_REJECTED type string.
 */
package com.norvivex.flex.features.uaj

class RejectAmbientPicture : RejectAmbientType("AMBIENT_CAMERA_REJECTED")
