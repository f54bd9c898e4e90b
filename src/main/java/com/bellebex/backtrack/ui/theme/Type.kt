package com.bellebex.backtrack.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.bellebex.backtrack.R

/**
 * Body and heading font used by every screen.
 */
val lexendDecaFamily = FontFamily(Font(R.font.lexend_deca))

/**
 * Narrow display font for the permission titles.
 */
val FormulaCondensed = FontFamily(Font(R.font.formula_condensed))
