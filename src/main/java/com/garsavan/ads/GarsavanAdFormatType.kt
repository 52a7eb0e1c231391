/*
 * The four ad formats; their names serve as adFormat strings.
 */
package com.garsavan.ads

enum class GarsavanAdFormatType {
    INTER,
    REWARD,
    BANNER,
    MREC,
}
