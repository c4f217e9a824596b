/*
 * Defines the four decision states that each NativeCandidate carries in its decision field.
 */
package com.cyvevo.mytivimate

internal enum class NativeDecision { PENDING, APPROVED, REJECTED, HOLD }
