/*
 * Turns the sign-up form fields into a RegisterUser and hands it to UserRepository, returning the
 * repository's LiveData result.
 */
package com.selvovex.legend.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.selvovex.legend.model.RegisterUser
import com.selvovex.legend.repository.UserRepository

class SignupViewModel: ViewModel() {

    private val userRepository: UserRepository = UserRepository()
    private var userLiveData: LiveData<Boolean>? = null


    /**
     * Each call creates a new LiveData from the repository, so observers must attach to the
     * returned object.
     */
    fun registerUser(name: String, email:String, password: String): LiveData<Boolean> {

        val user = RegisterUser(name, email, password)
        return userRepository.registerUser(user)

    }

    fun getRegisterStatus(): LiveData<Boolean>? {
        return userLiveData
    }

}
