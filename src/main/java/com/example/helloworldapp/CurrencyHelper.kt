package com.example.helloworldapp

import android.content.Context
import java.util.Locale

/**
 * Formatiert Beträge mit zwei Nachkommastellen, mit oder ohne Euro-Zeichen.
 * German uses a decimal comma, English a decimal point.
 */
object CurrencyHelper {

    fun formatAmountOnly(context: Context, amount: String): String {
        // A text that is no number is shown as it came.
        val value = amount.trim().replace(',', '.').toDoubleOrNull() ?: return amount
        val locale = if (LanguageHelper.isGerman(context)) Locale.GERMANY else Locale.US
        return String.format(locale, "%.2f", value)
    }

    fun formatCurrency(context: Context, amount: String): String =
        "${formatAmountOnly(context, amount)} €"
}
