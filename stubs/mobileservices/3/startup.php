{
	"package_version": "1",
	"icon_url": "VAR_SERVER/packages/icons.zip?v=1",
	"ad_url": "VAR_SERVER/packages/ads.zip?v=1",
	"app_id": "1001",
	"app_store": "google",
	"prompts": [
		{
			"id": 101,
			"title": "Welcome",
			"message": "Thanks for playing! This message comes from the local stand-in server."
		}
	],
	"weekly_specials": {
		"default": {
			"url": "market://details?id=com.example.deal.default",
			"image": "weekly_default.png"
		},
		"spring": {
			"url": "market://details?id=com.example.deal.spring",
			"start": "2024-03-01",
			"end": "2024-05-31",
			"image": "weekly_spring.png"
		},
		"current": {
			"url": "market://details?id=com.example.deal.current",
			"start": "2025-01-01",
			"end": "2035-12-31",
			"image": "weekly_current.png"
		}
	},
	"review_url": "market://details?id=VAR_BUNDLE_ID",
	"rating_url": "market://details?id=VAR_BUNDLE_ID",
	"newsletter": {
		"newsletter_subscribed": "false",
		"MID": "1001"
	},
	"allowed_ad_types": ["house"],
	"dashboard_active": 1,
	"dashboard_display_type": "free"
}
