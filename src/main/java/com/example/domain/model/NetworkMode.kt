/*
 * Distinguishes offline field operation from operation with an online uplink.
 */
package com.example.domain.model

enum class NetworkMode {
    OFFLINE_FIELD,
    ONLINE_UPLINK,
}
