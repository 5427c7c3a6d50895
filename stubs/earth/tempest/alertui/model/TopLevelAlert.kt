// Stand-in for the alertui library's model, which no registry serves: the fields that the app fills.
package earth.tempest.alertui.model

data class TopLevelAlert(
    val canDisable: Boolean, val alertType: String, val spots: List<Spot>, val title: String, val description: String,
    val enabled: Boolean, val currentLocationEnabled: Boolean
)

data class Spot(val spotId: Int, val calvaRixId: Int, val name: String, val enabled: Boolean)
