@file:JvmName("UserHelperKt")

package com.belberia.adamdateseve.commons

fun String.getSelectedGenderAsInteger(): Int {
  return when (this) {
    "m" -> 0
    else -> 1
  }
}

fun String.getSelectedInterestedInAsInteger(): Int {
  return when (this) {
    "f" -> 0
    else -> 1
  }
}

fun Int.getSelectedGenderAsString(): String {
  return when (this) {
    0 -> "m"
    else -> "f"
  }
}

fun Int.getSelectedInterestedInAsString(): String {
  return when (this) {
    0 -> "f"
    else -> "m"
  }
}
