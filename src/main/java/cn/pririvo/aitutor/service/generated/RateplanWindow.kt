package cn.pririvo.aitutor.service.generated

/**
 * A schedule's weekday or weekend window. RateplanSchedule, its one user, reads no field of it.
 */
class RateplanWindow
