/*
 * The target that a MediaActionModel carries; BOTH is the only value.
 */
package com.selmevel.rainonleaves.service.model

enum class MediaTarget {
    BOTH
}
