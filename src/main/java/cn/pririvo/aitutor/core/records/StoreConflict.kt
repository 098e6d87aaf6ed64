/*
 * Exception extending IllegalStateException with only a message, catchable separately from its
 * parent.
 */
package cn.pririvo.aitutor.core.records

class StoreConflict(message: String) : IllegalStateException(message)
