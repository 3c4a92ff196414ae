/*
 * Gives fragments a fixed setup path. onCreateView creates the presenter, inflates the subclass's
 * layout and binds its ButterKnife fields, then calls init, initView, initData and initListener in
 * that order.
 */
package com.drataro.mch.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import butterknife.ButterKnife

abstract class BaseFragment<V, P> : Fragment() {
    protected var mPresenter: P? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The presenter is created before any hook runs, so every hook can use mPresenter.
        mPresenter = createPresenter()
        val rootView = inflater.inflate(provideContentViewId(), container, false)
        // Views are bound before the hooks, so the bound fields are ready inside them.
        ButterKnife.bind(this, rootView)
        init()
        initView(rootView)
        initData()
        initListener()
        return rootView
    }

    abstract fun init()

    abstract fun initView(rootView: View)

    abstract fun initData()

    abstract fun initListener()

    abstract fun provideContentViewId(): Int

    abstract fun createPresenter(): P
}
