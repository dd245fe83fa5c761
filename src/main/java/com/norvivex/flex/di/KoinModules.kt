/*
 * Registers the call feature's dependency graph with Koin as two modules. Each definition is built
 * only when first requested, and each get() fills a constructor argument by its parameter type, so
 * the order of lines inside a module does not matter. Repositories and the scheduler provider are
 * singletons shared by every consumer, while mappers, SIP components, interactors and use cases
 * are rebuilt on each request.
 */
package com.norvivex.flex.di

import com.norvivex.flex.common.BaseSchedulerProvider
import com.norvivex.flex.common.SchedulerProvider
import com.norvivex.flex.features.fdx_call.data.CallDataRepository
import com.norvivex.flex.features.fdx_call.data.ChannelRepositoryImpl
import com.norvivex.flex.features.fdx_call.data.ConnectionRepositoryImpl
import com.norvivex.flex.features.fdx_call.data.FdxCallDataRepository
import com.norvivex.flex.features.fdx_call.data.FdxCallNotificationRepositoryImpl
import com.norvivex.flex.features.fdx_call.data.UserRepositoryImpl
import com.norvivex.flex.features.fdx_call.data.datasource.protobuf.mapper.DynamicChannelDataMapper
import com.norvivex.flex.features.fdx_call.data.datasource.protobuf.mapper.UserDataMapper
import com.norvivex.flex.features.fdx_call.domain.interactor.GetCallActiveUsers
import com.norvivex.flex.features.fdx_call.domain.interactor.GetCallTalkingUsers
import com.norvivex.flex.features.fdx_call.domain.interactor.NotifyAboutBusyCall
import com.norvivex.flex.features.fdx_call.domain.interactor.NotifyAboutRejectedCall
import com.norvivex.flex.features.fdx_call.domain.interactor.OnIncomingCallRejected
import com.norvivex.flex.features.fdx_call.domain.interactor.OnUserIsNotAvailable
import com.norvivex.flex.features.fdx_call.domain.interactor.emergency.CancelCallByEmergency
import com.norvivex.flex.features.fdx_call.domain.interactor.emergency.GetEmergencyCallStarted
import com.norvivex.flex.features.fdx_call.domain.interactor.uaj.RegisterUserAction
import com.norvivex.flex.features.fdx_call.domain.interactor.uaj.ShowUnreadNotifications
import com.norvivex.flex.features.fdx_call.domain.repository.ChannelRepository
import com.norvivex.flex.features.fdx_call.domain.repository.ConnectionRepository
import com.norvivex.flex.features.fdx_call.domain.repository.NotificationRepository
import com.norvivex.flex.features.fdx_call.domain.repository.UserRepository
import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallInteractor
import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallSipListener
import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallSipManager
import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachine
import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachineImpl
import com.norvivex.flex.features.fdx_call.domain.sip.FdxSipHandler
import com.norvivex.flex.features.fdx_call.presentation.mapper.UserModelMapper
import com.norvivex.flex.features.fdx_call.presentation.view.FdxCallViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * A factory builds a new instance on every injection. Here get() may resolve from any module
 * loaded into the same Koin context, not only this one.
 */
val uajModule = module {
    factory { RegisterUserAction(get(), get()) }
    factory { ShowUnreadNotifications(get()) }
}

val fdxCallModule = module {
    // Bound to the BaseSchedulerProvider type, so consumers must request that type; within these
    // modules, asking for SchedulerProvider itself finds no definition.
    single<BaseSchedulerProvider> { SchedulerProvider() }
    single<ConnectionRepository> { ConnectionRepositoryImpl() }
    single<ChannelRepository> { ChannelRepositoryImpl(get()) }
    single<UserRepository> { UserRepositoryImpl(get()) }
    single<CallDataRepository> { FdxCallDataRepository(get()) }
    single<NotificationRepository> { FdxCallNotificationRepositoryImpl() }
    factory { UserDataMapper() }
    factory { DynamicChannelDataMapper() }
    // Because this is a factory, every component that takes this manager receives its own instance
    // rather than a shared one.
    factory { FdxCallSipManager() }
    factory<FdxCallSipListener> { FdxCallSipListener(get(), get()) }
    factory<FdxSipHandler> { FdxSipHandler(get(), get(), get(), get()) }
    // The implementation is exposed only as FdxCallStateMachine, and its six dependencies are
    // looked up again each time a new machine is built.
    factory<FdxCallStateMachine> { FdxCallStateMachineImpl(get(), get(), get(), get(), get(), get()) }
    factory<FdxCallInteractor> { FdxCallInteractor(get(), get(), get(), get(), get(), get()) }
    factory { GetCallActiveUsers(get()) }
    factory { GetCallTalkingUsers(get()) }
    factory { OnIncomingCallRejected(get()) }
    factory { OnUserIsNotAvailable(get()) }
    factory { NotifyAboutRejectedCall(get()) }
    factory { NotifyAboutBusyCall(get()) }
    factory { GetEmergencyCallStarted(get()) }
    factory { CancelCallByEmergency(get()) }
    factory { UserModelMapper() }
    // Built through Android's ViewModel mechanism, so the instance survives configuration changes
    // of its owner instead of being rebuilt per request like the factories above.
    viewModel { FdxCallViewModel(get(), get(), get(), get(), get()) }
}
