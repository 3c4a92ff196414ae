/*
 * An empty view interface that declares no members for implementers.
 */
package com.drataro.mch.ui.view

interface IDappsFgView
