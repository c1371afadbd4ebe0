package pe.ixdetec

import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import pe.ixdetec.core.data.api.ApiClient
import pe.ixdetec.core.data.api.RumboApi
import pe.ixdetec.core.data.model.DriverRegisterBody
import pe.ixdetec.core.data.model.LocationBody
import pe.ixdetec.core.data.model.OnlineBody
import pe.ixdetec.core.data.model.RegisterBody
import pe.ixdetec.core.data.model.UserDto
import pe.ixdetec.core.data.model.VehicleBody
import pe.ixdetec.driver.ui.register.REQUIRED_DOCUMENTS
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** Another account acting through the stand-in over the app's RumboApi, with its own token. */
class Actor(val token: String, val user: UserDto, val api: RumboApi)

/** The app's RumboApi and wire format with a fixed token, for accounts other than the app's. */
fun actorApi(token: String?): RumboApi = Retrofit.Builder()
    .baseUrl(System.getProperty("rumbo.baseUrl"))
    .client(OkHttpClient.Builder().addInterceptor { chain ->
        chain.proceed(chain.request().newBuilder().header("Accept", "application/json")
            .apply { if (token != null) header("Authorization", "Bearer $token") }.build())
    }.build())
    .addConverterFactory(ApiClient.json.asConverterFactory("application/json".toMediaType()))
    .build().create(RumboApi::class.java)

private var counter = 0

/** Registers a fresh passenger account (unique email from [name]). */
fun newAccount(name: String = "Pasajera", email: String = "user${++counter}.${System.nanoTime()}@correo.pe",
               password: String = "clave1234", phone: String = "912345678"): Actor = runBlocking {
    val r = actorApi(null).register(RegisterBody(name, email, phone, password, true, "passenger", "test"))
    Actor(r.token, r.user, actorApi(r.token))
}

/** A driver account: registered, documents uploaded (approved by the stand-in), online at [lat],[lng]. */
fun approvedDriver(name: String = "Carlos Conductor", cityId: Long = 1, categoryId: Long = 1,
                   lat: Double = -12.0464, lng: Double = -77.0428, online: Boolean = true): Actor = runBlocking {
    val a = newAccount(name)
    a.api.enableDriverMode()
    a.api.registerDriver(DriverRegisterBody(cityId, "45678912", "Q45678912", "2030-01-01",
        VehicleBody(categoryId, "ABC-123", "Toyota", "Yaris", 2019, "Blanco")))
    val jpeg = byteArrayOf(-1, -40, -1, -39)
    REQUIRED_DOCUMENTS.forEach { (type, _) ->
        a.api.uploadDocument(type.toRequestBody(), MultipartBody.Part.createFormData("file", "$type.jpg",
            jpeg.toRequestBody("image/jpeg".toMediaType())))
    }
    if (online) {
        a.api.setOnline(OnlineBody(true))
        a.api.updateLocation(LocationBody(lat, lng))
    }
    a
}
