/*
 * Maps gender and interest codes between the strings "m"/"f" and integer selections, and gathers
 * date, photo-list and subscription helpers in a companion object that holds no state. The photo
 * helpers work on a fresh list made with toMutableList, so the user's own list is left as it was.
 */
package com.belberia.adamdateseve.commons

import android.text.format.DateUtils
import com.belberia.adamdateseve.R
import com.belberia.adamdateseve.model.SubscriptionStatus
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.model.UserPhoto
import java.util.Calendar
import java.util.Date

/**
 * Any value other than "m" maps to 1, so a round trip through getSelectedGenderAsString turns an
 * unknown code into "f".
 */
fun String.getSelectedGenderAsInteger(): Int {
  return when (this) {
    "m" -> 0
    else -> 1
  }
}

/**
 * The interested-in mapping is the reverse of the gender one: "f" is 0 here, and
 * getSelectedInterestedInAsString turns 0 back into "f".
 */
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

class UserHelper {
  companion object {

    /**
     * Subtracts the calendar years, then takes one off if today's month and day fall before the
     * birthday. Born 20 May 1990, on 10 May 2024: 2024 - 1990 = 34, and since the day 10 is before
     * 20 in the same month, the result is 33.
     */
    fun getAge(birthday: Date): Int {
      val date = Calendar.getInstance()
      val bday = Calendar.getInstance()
      bday.time = birthday

      val diff = date.get(Calendar.YEAR) - bday.get(Calendar.YEAR)

      return if (date.get(Calendar.MONTH) < bday.get(Calendar.MONTH) ||
        (date.get(Calendar.MONTH) == bday.get(Calendar.MONTH) && date.get(Calendar.DAY_OF_MONTH) < bday.get(Calendar.DAY_OF_MONTH))) {
        diff - 1
      } else diff
    }

    /**
     * Pads the day and month to two digits but leaves the year as given, so 5, 3, 1990 gives
     * "05-03-1990".
     */
    fun getBirthdayAsString(day: Int, month: Int, year: Int): String {
      val dayTxt = String.format("%02d", day)
      val monthTxt = String.format("%02d", month)

      return "$dayTxt-$monthTxt-$year"
    }

    /**
     * The loop keeps the index of the last photo whose id matches, so at most one photo is
     * removed. The result is null when the user has no photo list, and an unchanged copy when no
     * id matches.
     */
    fun removePhotoFromUserPhotoList(user: User, photoId: Int): MutableList<UserPhoto>? {
      val list = user.photos?.toMutableList()
      var indexToRemove = -1

      list?.run {
        for (i in 0 until list.size) {
          val userPhoto = list[i]
          if (userPhoto.id == photoId) {
            indexToRemove = i
          }
        }
      }

      if (indexToRemove > -1) {
        list?.run {
          list.removeAt(indexToRemove)
        }
      }
      return list
    }

    /**
     * Returns a new list ending with userPhoto. A null photo list is treated as empty, giving a
     * list of one.
     */
    fun insertUserPhoto(user: User, userPhoto: UserPhoto): List<UserPhoto> {
      val list = user.photos?.toMutableList()
      val newList: MutableList<UserPhoto> = if (list != null) {
        val newList: MutableList<UserPhoto> = mutableListOf()
        newList.addAll(list)
        newList
      } else {
        mutableListOf()
      }

      newList.add(userPhoto)
      return newList
    }

    /**
     * Counts whole days from now until subscriptionDate, negative once that date has passed. Long
     * division truncates toward zero, so 36 hours ahead gives 1 and 36 hours ago gives -1.
     */
    fun differenceInDays(subscriptionDate: Date): Int {
      val subscriptionCal = Calendar.getInstance()
      subscriptionCal.timeInMillis = subscriptionDate.time

      val todayCal = Calendar.getInstance()

      val difference = (subscriptionCal.timeInMillis - todayCal.timeInMillis) / DateUtils.DAY_IN_MILLIS

      return difference.toInt()
    }

    /**
     * Any name other than the two matched here falls back to the one-month label.
     */
    fun getSubscriptionName(status: SubscriptionStatus): Int {
      return when (status.subscription_name) {
        "3_months" -> R.string.payment_package_3_months
        "6_months" -> R.string.payment_package_6_months
        else -> R.string.payment_package_1_month
      }
    }
  }
}
