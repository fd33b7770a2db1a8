package iris.data

/** Delivery status. */
enum class MsgStatus { Pending, Sent, Read, Failed }
