/*
 * Wraps an installed package's PackageInfo with the set of reasons it was flagged and an optional
 * set of permissions, and makes that record Parcelable. writeToParcel and CREATOR.createFromParcel
 * share one field order, so any change has to be made in both. equals compares all three fields,
 * while hashCode uses only the package name. The companion's decode changes a byte array in place
 * and supplies the text pieces that toString joins.
 */
package com.zallador.talsec_security.security.api

import android.content.pm.PackageInfo
import android.os.Parcel
import android.os.Parcelable

data class SuspiciousAppInfo(
  val packageInfo: PackageInfo,
  val reasons: Set<String>,
  val permissions: Set<String>?
) : Parcelable {
  override fun describeContents(): Int = 0
  /**
   * Writes packageInfo, the reason count and each reason. It then writes 1, a count and the
   * entries for a non-null permissions set, or a single 0 for null; for example, reasons {"a","b"}
   * with null permissions writes PackageInfo, 2, "a", "b", 0.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeParcelable(packageInfo, flags)
    parcel.writeInt(reasons.size)
    reasons.forEach {
      parcel.writeString(it)
    }
    // The leading 1 or 0 keeps null distinct from an empty set, which is written as 1 then 0.
    permissions?.let {
      parcel.writeInt(1)
      parcel.writeInt(it.size)
      it.forEach { perm ->
        parcel.writeString(perm)
      }
    } ?: parcel.writeInt(0)
  }

  companion object CREATOR : Parcelable.Creator<SuspiciousAppInfo> {
    override fun createFromParcel(parcel: Parcel): SuspiciousAppInfo {
      // Reads in exactly the write order, and the !! throws if no PackageInfo was written.
      val packageInfo = parcel.readParcelable<PackageInfo>(
        SuspiciousAppInfo::class.java.classLoader
      )!!
      var count = parcel.readInt()
      // LinkedHashSet keeps the written order, and a null string read is skipped, so the set can
      // end up smaller than count.
      val reasons = LinkedHashSet<String>(count)
      for (i in 0..< count) {
        parcel.readString()?.let {
          reasons.add(it)
        }
      }
      // A 0 flag restores null; any other value reads a count, reusing the count variable, and
      // then that many permission strings.
      val permissions : MutableSet<String>? =
        if (parcel.readInt() == 0) {
          null
        } else {
          count = parcel.readInt()
          val set = LinkedHashSet<String>(count)
          for (i in 0..<count) {
            parcel.readString()?.let {
              set.add(it)
            }
          }
          set
        }
      return SuspiciousAppInfo(packageInfo, reasons, permissions)
    }

    override fun newArray(size: Int): Array<SuspiciousAppInfo?> {
      return arrayOfNulls(size)
    }

    // Transforms the data bytes in place with the key bytes; the result is read as UTF-8 text.
    @JvmStatic
    fun decode(data: ByteArray, key: ByteArray) {
      if (key.isEmpty()) return // no key: the data stays as it is
      var keyBytes: ByteArray? = null
      var index = 0
      var next = 0
      var state = -1850458006
      var target: ByteArray? = null
      // Each pass derives a branch key from state, and the chosen branch sets state for the next
      // pass; the branch that returns ends the loop.
      while (true) {
        val shifted = state ushr 8
        var flag = 1
        val mixed = shifted - 1 - (((0x1000000 and state) * (state or 0x1000000) +
          (0xfeffffff.toInt() and state) * (state.inv() and 0x1000000)).inv() or shifted)
        val selector = -1700147435 - ((mixed and 2) or (2028104049 - mixed))
        state = -1396193641
        when (0xaebb822b.toInt() xor (selector.inv() + (selector or 1) * 2)) {
          -1940167324 -> {
            val b = keyBytes!![index].toInt()
            val negated = 0 - b
            keyBytes[index] = ((b and negated.inv()) - (b.inv() and negated)).toByte()
            state = 614229416
            continue
          }
          -360299937 -> {
            val d = keyBytes!![next].toDouble()
            if ((if (d < Double.NaN) -1 else if (d == Double.NaN) 0 else 1) <= -1) {
              flag = 0
            }
            if (flag == 0) {
              state = 427928065
            }
            if (flag != 0) {
              state = 614229416
            }
            index = next
            continue
          }
          399486784 -> return
          585276366 -> {
            if (data.size <= 0) {
              flag = 0
            }
            state = if (flag != 0) 1985663266 else -1396193641
            target = data
            keyBytes = key
            next = 0
            continue
          }
          1733787683 -> {
            val b = target!![index].toInt()
            val k = keyBytes!![index].toInt()
            // (k + b) - 2 * (k and b) equals k xor b, so each data byte is combined with the key
            // byte at the same index.
            target[index] = ((k + b) - 2 * (k and b)).toByte()
            next = (index xor 1) + (index and 1) * 2
            val position = next.toLong()
            val length = target.size.toLong()
            val cmp = if (position < length) -1 else if (position == length) 0 else 1
            if (((cmp ushr 31) and 1) != 0) {
              state = 1985663266
              continue
            }
          }
        }
        state = -1396193641
      }
    }
  }

  /**
   * Joins decoded text pieces with packageInfo, reasons and permissions, and each piece is decoded
   * from its own new array.
   */
  override fun toString(): String {
    return String(byteArrayOf().also { decode(it, byteArrayOf()) }, Charsets.UTF_8)
      .intern() + packageInfo + String(
      byteArrayOf().also { decode(it, byteArrayOf()) },
      Charsets.UTF_8
    ).intern() + reasons + String(
      byteArrayOf().also { decode(it, byteArrayOf()) },
      Charsets.UTF_8
    ).intern() + permissions + String(
      byteArrayOf(-92).also { decode(it, byteArrayOf()) },
      Charsets.UTF_8
    ).intern()
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as SuspiciousAppInfo

    // All three fields must match, and permissions equals only null when it is null itself.
    if (packageInfo != other.packageInfo) return false
    if (reasons != other.reasons) return false
    if (permissions != other.permissions) return false

    return true
  }

  /**
   * Only the package name is hashed, so records for one package with different reasons share a
   * hash, but equals still tells them apart.
   */
  override fun hashCode(): Int {
    return packageInfo.packageName.hashCode()
  }

}
